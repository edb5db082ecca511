/*
 * Asks the session on a background thread to request a resend of one received message, and shows a
 * toast on the main thread only when the request fails.
 */
package app.eagle;

import al.bts.eagle.database.MessagesTable;

import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

class RequestResendTask extends AsyncTask<Void, Void, Boolean> {
    final ChatFragment fragment;
    final Cursor cursor;

    RequestResendTask(ChatFragment fragment, Cursor message) {
        this.fragment = fragment;
        cursor = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The cursor is read during the background run, so it must still point at the message's
        // row then. The target is the message's sender in a room, otherwise the conversation's
        // user.
        return fragment.session.sendResendRequest(fragment.conversation,
                MessagesTable.INSTANCE.getReceivedId(cursor),
                fragment.conversation.isRoom() ?
                        MessagesTable.INSTANCE.getSenderUserId(cursor) :
                        fragment.conversation.getUserId());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        if (!result) {
            Toast.makeText(fragment.getActivity(),
                    R.string.toast_resend_request_not_sent,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
