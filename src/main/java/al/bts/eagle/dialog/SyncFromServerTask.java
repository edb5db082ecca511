/*
 * Requests a friend sync from the server in the background and reports the outcome as a toast.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class SyncFromServerTask extends ActionTask {

    SyncFromServerTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        if (owner.store.requestFriendSync()) {
            // Neither outcome sends a broadcast. Success dismisses the dialog, and failure keeps
            // it open with OK re-enabled.
            result = new ActionResult(owner, true,
                    null, R.string.toast_synced_from_server);
        } else {
            result = new ActionResult(owner, false,
                    null, R.string.toast_not_synced_from_server);
        }
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
