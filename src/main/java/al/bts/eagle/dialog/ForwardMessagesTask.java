package al.bts.eagle.dialog;

import app.eagle.R;

class ForwardMessagesTask extends ActionTask {

    ForwardMessagesTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        // The texts come from args under "checkedTexts". The dialog is dismissed and the list
        // refreshed even when some messages fail; only the toast differs.
        boolean announcedAll = owner.store.sendInChunks(owner.checkedFriends,
                owner.args.getStringArrayList("checkedTexts"));
        result = new ActionResult(owner, true,
                "al.bts.eagle.userlist_update",
                announcedAll ? R.string.toast_all_messages_sent : R.string.toast_some_messages_not_sent);
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
