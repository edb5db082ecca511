package al.bts.eagle.dialog;

import app.eagle.R;

/**
 * Adds the fragment's checked friends to the room with this id. Only a successful add carries the
 * user-list update action with its result.
 */
class AddToRoomTask extends ActionTask {

    final FriendActionClickListener fragment;
    final long addUserToRoom;

    AddToRoomTask(FriendActionClickListener fragment, long addUserToRoom) {
        super(fragment);
        this.fragment = fragment;
        this.addUserToRoom = addUserToRoom;
    }

    @Override
    protected ActionResult doInBackground(Void... param) {
        return fragment.store.addRoomMembers(addUserToRoom, fragment.checkedFriends)
                ? new ActionResult(fragment, true, "al.bts.eagle.userlist_update", R.string.toast_added_to_room)
                : new ActionResult(fragment, false, null, R.string.toast_not_added_to_room);
    }

}
