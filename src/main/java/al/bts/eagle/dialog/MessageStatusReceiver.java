/*
 * On every broadcast it receives, re-runs the member status query for one friend and message and
 * swaps the result into the dialog's adapter, which closes the cursor it replaces.
 */
package al.bts.eagle.dialog;

import al.bts.eagle.database.RoomMemberTable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MessageStatusReceiver extends BroadcastReceiver {

    final RoomDialogFragment dialog;
    final long friendId;
    final long messageId;

    MessageStatusReceiver(RoomDialogFragment dialog, long friendId, long messageId) {
        super();
        this.dialog = dialog;
        this.friendId = friendId;
        this.messageId = messageId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        dialog.adapter.changeCursor(RoomMemberTable.INSTANCE.queryRoomMembers(dialog.appState.database, friendId, messageId));
    }

}
