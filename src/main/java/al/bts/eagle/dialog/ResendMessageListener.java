/*
 * Starts a ResendMessageTask when a member's resend entry is chosen, handing over itself so that
 * the task can read the dialog and the clicked row cursor.
 */
package al.bts.eagle.dialog;

import android.database.Cursor;
import android.view.MenuItem;

class ResendMessageListener implements MenuItem.OnMenuItemClickListener {

    final RoomDialogFragment dialog;
    final Cursor cursor;

    ResendMessageListener(RoomDialogFragment dialog, Cursor cursor) {
        this.dialog = dialog;
        this.cursor = cursor;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        new ResendMessageTask(this).execute();
        return true;
    }

}
