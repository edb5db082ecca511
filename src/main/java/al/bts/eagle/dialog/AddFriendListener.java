/*
 * Handles a context menu choice on a room member row. It reads that row's member user id from the
 * cursor and asks ContactDialogFragment to run the add-as-friend action with it for the dialog's
 * activity.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.RoomMemberTable;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

class AddFriendListener implements MenuItem.OnMenuItemClickListener {

    final RoomDialogFragment dialog;
    final Cursor cursor;

    AddFriendListener(RoomDialogFragment dialog, Cursor cursor) {
        this.dialog = dialog;
        this.cursor = cursor;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Bundle arguments = new Bundle();
        arguments.putString("friendUserId", RoomMemberTable.INSTANCE.getMemberUserId(cursor));
        new ContactDialogFragment().runAction(R.id.action_add_as_friend, arguments, dialog.getActivity());
        // Returning true marks the menu click as handled.
        return true;
    }

}
