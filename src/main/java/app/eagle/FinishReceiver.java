/*
 * Finishes the given ChatActivity whenever a broadcast it is registered for arrives, ignoring the
 * intent's contents.
 */
package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FinishReceiver extends BroadcastReceiver {

    final ChatActivity chatActivity;

    FinishReceiver(ChatActivity chatActivity) {

        this.chatActivity = chatActivity;
    }

    public void onReceive(Context context, Intent intent) {

        this.chatActivity.finish();
    }
}
