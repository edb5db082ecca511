package al.bts.eagle.dialog;

import app.eagle.R;

import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Passes the row cursor to appState.inviteRoomMember off the UI thread. The toast reports the
 * result, and errors while showing it are ignored.
 */
class InviteTask extends AsyncTask<Void, Void, Boolean> {

    final InviteListener listener;

    InviteTask(InviteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return listener.dialog.appState.inviteRoomMember(listener.cursor);
    }

    @Override
    protected void onPostExecute(Boolean invited) {
        try {
            Toast.makeText(listener.dialog.getActivity(),
                    invited ? R.string.toast_invitation_sent : R.string.toast_invitation_not_sent, Toast.LENGTH_SHORT).show();
        } catch (NullPointerException | IllegalStateException ignored) {}
    }

}
