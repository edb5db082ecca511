/*
 * Starts an InviteTask when a member row's menu entry is chosen, passing itself so that the task
 * can reach the dialog and the row cursor.
 */
package al.bts.eagle.dialog;

import android.database.Cursor;
import android.view.MenuItem;

class InviteListener implements MenuItem.OnMenuItemClickListener {

    final RoomDialogFragment dialog;
    final Cursor cursor;

    InviteListener(RoomDialogFragment dialog, Cursor cursor) {
        this.dialog = dialog;
        this.cursor = cursor;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        new InviteTask(this).execute();
        return true;
    }

}
