/*
 * Pokes the conversation's user through the session off the main thread, then shows a toast saying
 * whether the poke was sent. The target comes from the chat fragment's conversation.
 */
package app.eagle;

import android.os.AsyncTask;
import android.widget.Toast;

class SendPokeTask extends AsyncTask<Void, Void, Boolean> {
    final ChatFragment fragment;

    SendPokeTask(ChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return fragment.session.sendPoke(fragment.conversation.getUserId());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onPokeResult(result);
    }

    protected void onPokeResult(Boolean result) {
        Toast.makeText(fragment.getActivity(), result ? R.string.toast_poke_sent :
                R.string.toast_poke_not_sent, Toast.LENGTH_SHORT).show();
    }
}
