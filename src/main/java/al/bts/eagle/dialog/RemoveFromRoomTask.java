/*
 * Sends a request in the background to remove the dialog's friend from the room whose id the
 * arguments hold under roomId.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class RemoveFromRoomTask extends ActionTask {

    RemoveFromRoomTask(FriendActionClickListener owner) {
        super(owner);
        this.owner = owner;
    }

    final FriendActionClickListener owner;

    protected ActionResult performTask(final Void... v) {
        // send remove from room request
        boolean requestSent = owner.store.sendRoomDelete(owner.friend.getUserId(),
                owner.args.getLong("roomId"));
        // Only a sent request dismisses the dialog and refreshes the user list.
        return requestSent ?
                new ActionResult(owner, true,
                        "al.bts.eagle.userlist_update",
                        R.string.toast_remove_sent) :
                new ActionResult(owner, false,
                        null, R.string.toast_remove_not_sent);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
