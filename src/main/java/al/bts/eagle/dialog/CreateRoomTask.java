/*
 * Creates a room in the background from a name, a group and the owner's checked friends, then
 * returns an ActionResult. ActionTask's onPostExecute hands that result to the owner on the UI
 * thread.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

class CreateRoomTask extends ActionTask {

    CreateRoomTask(FriendActionClickListener owner,
                            final String name, final long groupId,
                            final String newGroupName) {
        super(owner);
        this.owner = owner;
        this.name = name;
        this.groupId = groupId;
        this.newGroupName = newGroupName;
    }

    /**
     * Holds the same reference as ActionTask.owner under the same name, and performTask reads this
     * copy.
     */
    final FriendActionClickListener owner;
    final String name;
    final long groupId;
    final String newGroupName;

    /**
     * doInBackground calls this off the UI thread, so a new group from getOrCreateGroupId is
     * created there before createRoom runs.
     */
    protected ActionResult performTask(final Void... v) {
        // A group id of -1 is resolved through getOrCreateGroupId first, and checkedFriends is
        // passed to createRoom. Only success dismisses and sends userlist_update.
        boolean added = owner.store.createRoom(name,
                groupId != -1l ? groupId : owner.store.getOrCreateGroupId(newGroupName), owner.checkedFriends);
        // A failure has a null action, so showResult sends no broadcast. It re-enables OK and
        // leaves the dialog open for another try.
        return added ?
                new ActionResult(owner, true, "al.bts.eagle.userlist_update", R.string.toast_room_created) :
                new ActionResult(owner, false, null,
                        R.string.toast_room_not_created);
    }

    @Override
    protected ActionResult doInBackground(final Void... v) {
        return performTask(v);
    }
}
