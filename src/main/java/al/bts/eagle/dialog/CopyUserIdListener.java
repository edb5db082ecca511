/*
 * Copies the user id of the long-pressed member row to the clipboard through the dialog's
 * appState, and always reports the menu click as handled.
 */
package al.bts.eagle.dialog;

import al.bts.eagle.database.RoomMemberTable;

import android.database.Cursor;
import android.view.MenuItem;

class CopyUserIdListener implements MenuItem.OnMenuItemClickListener {

    final RoomDialogFragment dialog;
    final Cursor cursor;

    CopyUserIdListener(RoomDialogFragment dialog, Cursor cursor) {
        this.dialog = dialog;
        this.cursor = cursor;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        dialog.appState.copyToClipboard(RoomMemberTable.INSTANCE.getMemberUserId(cursor));
        return true;
    }

}
