package app.eagle;

import al.bts.eagle.database.MessageRow;
import al.bts.eagle.database.MessagesTable;

import android.view.View;

import java.util.Objects;

/**
 * Marks an incoming message seen after session.messageReadTime if its view is still shown. The view's
 * tag holds the pending marker, so there is at most one per view.
 */
class SeenMarker implements Runnable {
    @SuppressWarnings("FieldCanBeLocal")
    final ChatFragment fragment;
    final long id;
    final View view;

    public SeenMarker(ChatFragment fragment, long id, View view) {
        this.fragment = fragment;
        this.id = id;
        this.view = view;
        view.setTag(this);
        view.postDelayed(this, fragment.session.messageReadTime);
    }

    private void markSeen() {
        // The row update and the cache write happen together under the table lock.
        synchronized (MessagesTable.INSTANCE) {
            MessageRow message = new MessageRow(Objects.requireNonNull(MessagesTable.INSTANCE));
            message.setId(id);
            message.setStatus(1);
            message.save(fragment.session.database);
            fragment.seenMessages.put(id, true);
        }
    }

    public void cancel() {
        view.removeCallbacks(this);
        view.setTag(null);
    }

    @Override
    public void run() {
        // The tag is cleared first, so a later bind can start a new marker when this run marks
        // nothing.
        view.setTag(null);
        if (fragment.session.activity == fragment.getActivity() && view.isShown()) {
            markSeen();
            fragment.messageAdapter
                    .notifyDataSetChanged();
        }
    }
}
