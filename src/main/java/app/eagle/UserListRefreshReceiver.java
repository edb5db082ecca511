package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UserListRefreshReceiver extends BroadcastReceiver {
    final UserListActivity activity;

    UserListRefreshReceiver(UserListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An ordered broadcast with no id, or id 0, is consumed so later receivers miss it, and it
        // plays the in-app sound. Pages refresh in every case.
        if (intent.getLongExtra("id", 0) == 0 && isOrderedBroadcast()) {
            abortBroadcast();
            activity.session.playInAppSound();
        }
        activity.refreshPages();
    }
}
