package app.eagle;

import android.os.AsyncTask;

class MarkReadTask extends AsyncTask<Void, Void, Boolean> {
    final ChatFragment fragment;

    MarkReadTask(ChatFragment f) {
        fragment = f;
    }

    /**
     * Always returns true, and no result callback reads it.
     */
    protected Boolean doInBackground(Void... params) {
        fragment.session.expireRoomMessages(fragment.conversation);
        return true;
    }
}
