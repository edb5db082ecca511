package al.bts.eagle.dialog;

import app.eagle.R;

/**
 * Adds the owner's checked friends to the room with this id. Only a successful add carries the
 * user-list update action with its result.
 */
class AddToRoomTask extends ActionTask {

    final FriendActionClickListener owner;
    final long roomId;

    AddToRoomTask(FriendActionClickListener owner, long roomId) {
        super(owner);
        this.owner = owner;
        this.roomId = roomId;
    }

    @Override
    protected ActionResult doInBackground(Void... param) {
        return owner.store.addRoomMembers(roomId, owner.checkedFriends)
                ? new ActionResult(owner, true, "al.bts.eagle.userlist_update", R.string.toast_added_to_room)
                : new ActionResult(owner, false, null, R.string.toast_not_added_to_room);
    }

}
