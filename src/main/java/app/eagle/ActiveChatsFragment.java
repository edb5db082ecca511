/*
 * Shows the active chats read from FriendsTable through a CursorAdapter and routes taps, context
 * menus and the options menu either to opening a chat or to ContactDialogFragment and
 * RoomDialogFragment actions. selectMode and selectedIds come from the parent class and are shared
 * by click handling, menu building and the bulk actions. In select mode a tap toggles a row id,
 * and the checked ids feed the bulk clear, delete and broadcast actions. The cursor is replaced
 * only in onQueryChanged, and getCursor exposes the current one so it can be closed.
 */
package app.eagle;

import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.dialog.RoomDialogFragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists active chats. In select mode a tap toggles the row in selectedIds instead of opening the
 * chat.
 */
public class ActiveChatsFragment extends UserListPageFragment {

    /**
     * Created once in onCreate with no cursor, so the list stays empty until onQueryChanged swaps
     * in a query result.
     */
    private android.support.v4.widget.CursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_active_chats, container, false);
    }

    @Override
    protected void onQueryChanged() {
        // CursorAdapter.changeCursor closes the previous cursor, so each requery releases the old
        // result set.
        adapter.changeCursor(FriendsTable.instance.queryActive(session.database));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags 0 sets neither auto-requery nor a content observer, so database changes appear
        // only when onQueryChanged runs again.
        int flags = 0;
        adapter = new ContactCursorAdapter(this, getActivity(), R.layout.list_item_active_chats, null, flags);
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a user id only the sign-up-waiting menu is offered; otherwise the chat menu
        // matching selectMode is inflated together with the shared user-list menu.
        if (session.hasUserId()) {
            inflater.inflate(
                    selectMode ? R.menu.o_menu_active_chats_check_mode : R.menu.o_menu_active_chats,
                    menu);
            inflater.inflate(R.menu.o_menu_user_list_activity, menu);
        } else {
            inflater.inflate(R.menu.o_menu_user_list_sign_up_waiting, menu);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In select mode a tap never opens a chat; it only flips the row's checkbox to mirror
        // selectedIds.
        if (selectMode) {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkForMM);
            // remove returns true when the id was already selected, so one call both tests
            // membership and unselects. A new id is added only while fewer than 50 are selected:
            // with 49 checked the tap makes 50, and with 50 checked a toast is shown and the
            // checkbox stays clear.
            if (!selectedIds.remove(id)) {
                // currently unselected, try to change to selected
                if (selectedIds.size() < 50) {
                    selectedIds.add(id);
                    checkBox.setChecked(true);
                } else {
                    Toast.makeText(getActivity(), R.string.toast_room_too_many_checked_contact, Toast.LENGTH_SHORT).show();
                }
            } else {
                // previously selected, try to change to unselected
                checkBox.setChecked(false);
            }
        } else {
            Cursor friendCursor = (Cursor) adapter.getItem(position);
            // Attention values 1 and 2 block opening and show the pending-request toast; the same
            // pair picks the friend-request context menu in onCreateContextMenu.
            if (FriendsTable.instance.getAttentionR(friendCursor)==1 ||
                FriendsTable.instance.getAttentionR(friendCursor)==2) {
                Toast.makeText(getActivity(), R.string.toast_pending_request, Toast.LENGTH_SHORT).show();
            } else {
                int status = FriendsTable.instance.getStatus(friendCursor);
                // Only status 2 opens the chat. Otherwise the toast defaults to the
                // unverified-friend text, and rooms switch it to the uncreated-room text for
                // status 1 or the unverified-room text for any other status; for example a room
                // with status 0 shows toast_unverified_room.
                if (status==2) {
                    openChat(id);
                } else {
                    int message = R.string.toast_unverified_friend;
                    if (FriendsTable.instance.isRoom(friendCursor)) {
                        if (status==1) {
                            message = R.string.toast_uncreated_room;
                        } else {
                            message = R.string.toast_unverified_room;
                        }
                    }
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are handled only when getUserVisibleHint() is true. Otherwise false is returned so other handlers
        // can take the item.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position locates the cursor row, while info.id, the adapter's row id, is what
            // the dialogs and openChat receive.
            Cursor cursor = (Cursor) adapter.getItem(info.position);

            int id = item.getItemId();
            switch (id) {
                case R.id.action_verify_friend:
                case R.id.action_discard_requests:
                    Bundle contactData = new Bundle();
                    contactData.putLong("friendId", info.id);
                    new ContactDialogFragment().runAction(id, contactData, getActivity());
                    return true;
                case R.id.action_room_members:
                    contactData = new Bundle();
                    contactData.putLong("friendId", info.id);
                    new RoomDialogFragment().runAction(id, contactData, getActivity());
                    return true;
                case R.id.action_start_chat:
                    openChat(info.id);
                    return true;
                case R.id.action_poke:
                    pokeUser(FriendsTable.instance.getUserId(cursor));
                    return true;
                case R.id.action_clear_chat:
                case R.id.action_delete_chat:
                    Bundle confirmData = new Bundle();
                    confirmData.putLong("friendId", info.id);
                    // True when the chat's getAttentionC count is above 0; it travels to the
                    // confirm dialog next to the id.
                    confirmData.putBoolean("unreadMessage", FriendsTable.instance.getAttentionC(cursor)>0);
                    new ContactDialogFragment().runAction(id, confirmData, getActivity());
                    return true;
            }
        }
        // Also reached for item ids not listed above, so the caller keeps dispatching them.
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        // Rooms always get the room menu whatever their attention value; other rows with attention
        // 1 or 2 get the friend-request menu, and all the rest the verified-friend menu.
        getActivity().getMenuInflater().inflate(
                FriendsTable.instance.isRoom(cursor) ?
                        R.menu.c_menu_active_chats_room_verified :
                FriendsTable.instance.getAttentionR(cursor)==1 ||
                FriendsTable.instance.getAttentionR(cursor)==2 ?
                        R.menu.c_menu_active_chats_friend_request_exists :
                        R.menu.c_menu_active_chats_friend_verified,
                menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        Bundle args = new Bundle();
        int id = item.getItemId();

        // The three checked-chat actions fill friendIds and then fall through into the all-chats
        // cases, so one runAction call serves all five ids; the all-chats actions pass an empty
        // Bundle.
        switch (id) {
            case R.id.action_clear_checked_chats:
            case R.id.action_delete_checked_chats:
            case R.id.action_send_broadcast_message:
                int i = 0;
                // The array is sized from selectedIds. With nothing checked, a toast is shown and
                // no dialog runs.
                long[] ids = new long[selectedIds.size()];
                if (ids.length==0) {
                    // nothing was checked
                    Toast.makeText(getActivity(), R.string.toast_no_valid_contact, Toast.LENGTH_SHORT).show();
                    result = true;
                    break;
                }
                // Copies the selection in the collection's iteration order; i ends equal to
                // ids.length because the array was sized from the same collection.
                for (long checked: selectedIds) {
                    ids[i++] = checked;
                }
                args.putLongArray("friendIds", ids);
            case R.id.action_clear_all_chats:
            case R.id.action_delete_all_chats:
                new ContactDialogFragment().runAction(id, args, getActivity());
                result = true;
                break;
            case R.id.action_toggle_select_mode:
                // Leaving select mode drops every selection so none carries over into the next
                // one.
                selectMode = !selectMode;
                if (!selectMode) {
                    selectedIds.clear();
                }
                // notifyDataSetChanged redraws the visible rows for the new mode, and
                // supportInvalidateOptionsMenu makes onCreateOptionsMenu run again to swap between
                // the normal and check-mode menus.
                adapter.notifyDataSetChanged();
                getActivity().supportInvalidateOptionsMenu();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Null until onQueryChanged first sets a cursor.
     */
    @Override
    protected Cursor getCursor() {
        return adapter.getCursor();
    }
}
