/*
 * Sends the one typed message to the checked friends through sendChunked in the background. The
 * click listener starts this only for a non-empty message.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class SendBroadcastTask extends ActionTask {

    SendBroadcastTask(FriendActionClickListener owner, final String message) {
        super(owner);
        this.owner = owner;
        this.message = message;
    }

    final FriendActionClickListener owner;
    final String message;

    protected ActionResult performTask(final Void... v) {
        boolean allSent = owner.store.sendChunked(
                owner.checkedFriends, message);
        // It dismisses and broadcasts userlist_update whatever the outcome. allSent only chooses
        // the toast.
        return new ActionResult(owner, true,
                "al.bts.eagle.userlist_update",
                allSent ? R.string.toast_all_messages_sent : R.string.toast_some_messages_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
