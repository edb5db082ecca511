package app.eagle;

import android.os.AsyncTask;
import android.widget.Toast;

class PokeUserTask extends AsyncTask<Void, Void, Boolean> {
    final ChatActivity2 owner;
    final String userName;

    PokeUserTask(ChatActivity2 a, String value) {
        owner = a;
        userName = value;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Pokes the given user name rather than a conversation peer.
        return owner.session.sendPoke(userName);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onPokeResult(result);
    }

    /**
     * Runs on the main thread and reports both outcomes with a toast.
     */
    protected void onPokeResult(Boolean result) {
        Toast.makeText(owner.getActivity(), result ? R.string.toast_poke_sent :
                R.string.toast_poke_not_sent, Toast.LENGTH_SHORT).show();
    }
}
