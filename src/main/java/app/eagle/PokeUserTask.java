/*
 * Sends a poke to a given user id through the owner fragment's session off the main thread, then
 * shows a short toast saying whether the poke was sent.
 */
package app.eagle;

import android.os.AsyncTask;
import android.widget.Toast;

class PokeUserTask extends AsyncTask<Void, Void, Boolean> {
    final UserListPageFragment owner;
    final String userId;

    PokeUserTask(UserListPageFragment fragment, String userId) {
        owner = fragment;
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Pokes the given user id rather than a conversation peer.
        return owner.session.sendPoke(userId);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onPokeResult(result);
    }

    /**
     * Runs on the main thread through onPostExecute, so it can show the toast on the owner's
     * activity.
     */
    protected void onPokeResult(Boolean result) {
        Toast.makeText(owner.getActivity(), result ? R.string.toast_poke_sent :
                R.string.toast_poke_not_sent, Toast.LENGTH_SHORT).show();
    }
}
