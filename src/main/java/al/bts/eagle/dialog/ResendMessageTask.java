/*
 * Resends one room message to a single member on a background thread and reports the outcome.
 * doInBackground loads the message by the dialog's "messageId" argument and the room row by the
 * clicked member's link id, then calls appState.sendMessage with the member's user id.
 * onPostExecute re-queries the status list on success and shows a toast.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.MessagesTable;
import al.bts.eagle.database.RoomMemberTable;
import al.bts.eagle.database.RowNotFoundException;

import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Objects;

class ResendMessageTask extends AsyncTask<Void, Void, Boolean> {

    final ResendMessageListener listener;

    ResendMessageTask(ResendMessageListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A missing "messageId" argument defaults to 0; if no row matches, moveToNext fails and
        // the task returns false.
        Cursor cursor = MessagesTable.INSTANCE.queryById(listener.dialog.appState.database,
                listener.dialog.getArguments().getLong("messageId", 0));
        try {
            if (cursor.moveToNext()) {
                // requireNonNull throws if the table instance is unset, and that exception is not
                // caught here.
                FriendRow room = new FriendRow(Objects.requireNonNull(FriendsTable.instance));
                room.loadFirst(FriendsTable.instance.queryById(listener.dialog.appState.database,
                        RoomMemberTable.INSTANCE.readLinkId(listener.cursor)));
                return listener.dialog.appState.sendMessage(room, cursor,
                        RoomMemberTable.INSTANCE.getMemberUserId(listener.cursor));
            } else {
                return false;
            }
        } catch (RowNotFoundException e) {
            return false;
        } finally {
            // The message cursor is closed on every path, including the false returns.
            cursor.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        try {
            // Only a successful send re-runs the query with the same friend and message ids, so
            // the list shows the new status.
            if (sent)
                listener.dialog.adapter.changeCursor(RoomMemberTable.INSTANCE.queryRoomMembers(
                        listener.dialog.appState.database, listener.dialog.getArguments().getLong("friendId", 0),
                        listener.dialog.getArguments().getLong("messageId", 0)));

            // The catch covers a dialog that has lost its activity or arguments before the task
            // finishes.
            Toast.makeText(listener.dialog.getActivity(),
                    sent ? R.string.toast_message_sent : R.string.toast_message_not_sent, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException | IllegalStateException e) {
            // do nothing
        }
    }

}
