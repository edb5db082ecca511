/*
 * Calls syncFriendships in the background and reports the outcome as a toast.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class SyncToServerTask extends ActionTask {

    SyncToServerTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        // Handled like the sync from the server: no broadcast either way, and the dialog is
        // dismissed only on success.
        if (owner.store.syncFriendships()) {
            result = new ActionResult(owner, true,
                    null, R.string.toast_synced_to_server);
        } else {
            result = new ActionResult(owner, false,
                    null, R.string.toast_not_synced_to_server);
        }
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
