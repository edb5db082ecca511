/*
 * Starts a RefreshRoomTask on each click of the refresh button, giving it the dialog and this room
 * user id.
 */
package al.bts.eagle.dialog;

import android.view.View;

class RefreshRoomListener implements View.OnClickListener {

    final RoomDialogFragment dialog;
    final String roomUserId;

    RefreshRoomListener(RoomDialogFragment dialog, String roomUserId) {
        this.dialog = dialog;
        this.roomUserId = roomUserId;
    }

    @Override
    public void onClick(View v) {
        new RefreshRoomTask(this).execute();
    }

}
