package al.bts.eagle.dialog;

import app.eagle.R;

class DeleteFriendTask extends ActionTask {

    DeleteFriendTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    /**
     * A friend whose isRoom() is true goes through removeRoom with the room toast; all others
     * go through sendFriendDelete. Both failures share toast_delete_not_sent and keep the dialog
     * open without a broadcast.
     */
    protected ActionResult performTask(final Void... v) {
        ActionResult result;
        // delete room or friend
        if (owner.friend.isRoom()) {
            if (owner.store.removeRoom(owner.friend)) {
                result = new ActionResult(owner, true,
                        "al.bts.eagle.userlist_update", R.string.toast_room_delete_sent);
            } else {
                // show Toast for unsuccessful request
                result = new ActionResult(owner, false, null,
                        R.string.toast_delete_not_sent);
            }
        } else {
            // send delete friendship request
            if (owner.store.sendFriendDelete(owner.friend)) {
                result = new ActionResult(owner, true,
                        "al.bts.eagle.userlist_update", R.string.toast_delete_sent);
            } else {
                // show Toast for unsuccessful request
                result = new ActionResult(owner, false, null,
                        R.string.toast_delete_not_sent);
            }
        }
        return result;
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
