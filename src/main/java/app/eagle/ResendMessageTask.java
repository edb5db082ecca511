/*
 * Resends a stored message through the session in the background. On failure it shows a toast; on
 * success it calls the fragment's onQueryChanged so the query is rerun.
 */
package app.eagle;

import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

class ResendMessageTask extends AsyncTask<Void, Void, Boolean> {
    final ChatFragment fragment;
    final Cursor cursor;

    ResendMessageTask(ChatFragment fragment, Cursor message) {
        this.fragment = fragment;
        cursor = message;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Sends the row the cursor points at when the background step runs; the third argument is
        // passed as null.
        return fragment.session
                .sendMessage(fragment.conversation, cursor, null);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    protected void handleResult(Boolean result) {
        if (!result) {
            Toast.makeText(fragment.getActivity(), R.string.toast_message_not_sent,
                    Toast.LENGTH_SHORT).show();
        } else {
            fragment.onQueryChanged();
        }
    }
}
