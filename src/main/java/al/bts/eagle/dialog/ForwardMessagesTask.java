/*
 * Forwards the texts stored under checkedTexts in the dialog arguments to the checked friends
 * through sendInChunks, off the UI thread.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class ForwardMessagesTask extends ActionTask {

    ForwardMessagesTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        boolean allSent = owner.store.sendInChunks(owner.checkedFriends,
                owner.args.getStringArrayList("checkedTexts"));
        // Both outcomes dismiss and broadcast userlist_update even if some sends failed. Only the
        // toast tells the two apart.
        return new ActionResult(owner, true,
                "al.bts.eagle.userlist_update",
                allSent ? R.string.toast_all_messages_sent : R.string.toast_some_messages_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
