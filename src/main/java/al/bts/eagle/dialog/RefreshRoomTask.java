/*
 * Sends a room invite request for the listener's room user id off the UI thread, then shows a
 * toast saying whether it was sent.
 */
package al.bts.eagle.dialog;

import app.eagle.R;

import android.os.AsyncTask;
import android.widget.Toast;

class RefreshRoomTask extends AsyncTask<Void, Void, Boolean> {

    final RefreshRoomListener listener;

    RefreshRoomTask(RefreshRoomListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return listener.dialog.appState.sendRoomInviteRequest(listener.roomUserId);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The catch covers a dialog whose activity is gone by the time the result arrives.
        try {
            Toast.makeText(listener.dialog.getActivity(),
                    result ? R.string.toast_refresh_sent : R.string.toast_refresh_not_sent, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException | IllegalStateException e) {
            // do nothing
        }
    }

}
