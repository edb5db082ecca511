/*
 * On each broadcast it receives, reloads the ordered member list for one room and swaps it into
 * the dialog's adapter; changeCursor closes the previous cursor.
 */
package al.bts.eagle.dialog;

import al.bts.eagle.database.RoomMemberTable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RoomMemberUpdateReceiver extends BroadcastReceiver {

    final RoomDialogFragment dialog;
    final long roomId;

    RoomMemberUpdateReceiver(RoomDialogFragment dialog, long roomId) {
        super();
        this.dialog = dialog;
        this.roomId = roomId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dialog.adapter.changeCursor(RoomMemberTable.INSTANCE.queryByFriendOrdered(dialog.appState.database, roomId));
    }

}
