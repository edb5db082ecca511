/*
 * Calls finishIfSignedUp on its activity for every broadcast received, whatever the action,
 * leaving the decision to close to the activity.
 */
package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NotSignedUpReceiver
		extends BroadcastReceiver {

    final NotSignedUpActivity activity;

    NotSignedUpReceiver(NotSignedUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        activity.finishIfSignedUp();
    }
}
