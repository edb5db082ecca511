/*
 * Opens the remove-from-room action of ContactDialogFragment for a long-pressed member row,
 * passing the member's user id and the row's link id.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.RoomMemberTable;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

class RemoveFromRoomListener implements MenuItem.OnMenuItemClickListener {

    final RoomDialogFragment dialog;
    final Cursor cursor;

    RemoveFromRoomListener(RoomDialogFragment dialog, Cursor cursor) {
        this.dialog = dialog;
        this.cursor = cursor;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle arguments = new Bundle();
        arguments.putString("friendUserId", RoomMemberTable.INSTANCE.getMemberUserId(cursor));
        // The room id comes from the member row's link id, not from the dialog's arguments.
        arguments.putLong("roomId", RoomMemberTable.INSTANCE.readLinkId(cursor));
        new ContactDialogFragment().runAction(R.id.action_remove_from_room, arguments, dialog.getActivity());
        return true;
    }

}
