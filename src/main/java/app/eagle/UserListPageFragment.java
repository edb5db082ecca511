/*
 * Base for user list pages. It holds select mode and the selected ids, opens chats by id, starts
 * pokes, and routes menu actions to dialog fragments, settings or the clipboard. While the session
 * is resumed it listens through UpdateReceiver for user list, message and close-chat broadcasts.
 * Each broadcast calls refresh, which reruns the query and rebuilds the options menu.
 */
package app.eagle;

import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.dialog.RoomDialogFragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashSet;
import java.util.Set;

public abstract class UserListPageFragment extends SearchableFragment {
    boolean selectMode = false;
    final Set<Long> selectedIds = new HashSet<>();

    void openChat(long id) {
        // The chat screen gets the conversation id in the "id" extra.
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("id", id);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // receiver is inherited. It is set here so onResumeSession has an instance to register and
        // onPauseSession one to unregister.
        receiver = new UpdateReceiver(this);
    }

    void pokeUser(String userId) {
        new PokeUserTask(this, userId).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default case hands the item to the superclass; every listed action counts as
        // handled.
        boolean handled = true;
        // Each runAction call gets a fresh, empty Bundle.
        Bundle arguments = new Bundle();
        int id = item.getItemId();
        switch (id) {
            case R.id.action_copy_user_id:
                session.copyToClipboard(session.getUserId());
                break;
            case R.id.action_info:
                new RoomDialogFragment().runAction(id, arguments, getActivity());
                break;
            case R.id.action_re_register:
            case R.id.action_export:
            case R.id.action_sign_out:
            case R.id.action_change_pin:
            case R.id.action_change_password:
            case R.id.action_change_fake_password:
                new ContactDialogFragment().runAction(id, arguments, getActivity());
                break;
            case R.id.action_settings:
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResumeSession() {
        IntentFilter filter = new IntentFilter("al.bts.eagle.userlist_update");
        filter.addAction("al.bts.eagle.message");
        filter.addAction("al.bts.eagle.close_chat");
        // Priority 1 places this receiver ahead of default-priority receivers when a broadcast is
        // delivered in order.
        filter.setPriority(1);
        getActivity().registerReceiver(receiver, filter);
        // Refreshes right away, since broadcasts sent while paused were not received.
        refresh();
    }

    @Override
    protected void onPauseSession() {
        // Must pair with the registration in onResumeSession, because Android throws when
        // unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Synchronized on the fragment, so the query rerun and the menu rebuild of two calls do not
     * interleave.
     */
    synchronized void refresh() {
        onQueryChanged();
        getActivity().supportInvalidateOptionsMenu();
    }
}
