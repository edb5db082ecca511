/*
 * Reports the fragment's conversation as read through the session on a background thread, and
 * always returns true.
 */
package app.eagle;

import android.os.AsyncTask;

class MarkReadTask extends AsyncTask<Void, Void, Boolean> {
    final ChatFragment fragment;

    MarkReadTask(ChatFragment fragment) {
        this.fragment = fragment;
    }

    protected Boolean doInBackground(Void... params) {
        fragment.session.reportMessagesRead(fragment.conversation);
        return true;
    }
}
