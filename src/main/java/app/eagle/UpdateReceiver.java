/*
 * Refreshes the user list page on every broadcast it receives. When a chat was closed because it
 * was deleted, it first drops that id from the page's selection.
 */
package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UpdateReceiver extends BroadcastReceiver {
    final UserListPageFragment owner;

    UpdateReceiver(UserListPageFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("al.bts.eagle.close_chat".equals(intent.getAction()) &&
                "deleted".equals(intent.getStringExtra("cause"))) {
            // A missing id extra reads as 0, so nothing matching is removed.
            owner.selectedIds.remove(intent.getLongExtra("id", 0));
        }
        owner.refresh();
    }
}
