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
 * Lists active chats. In select mode a tap toggles the row in checkedIds instead of opening the
 * chat.
 */
public class ActiveChatsFragment extends UserListFragment {

    private android.support.v4.widget.ao adapter;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        d(true);
        return inflater.inflate(R.layout.fragment_active_chats, container, false);
    }

    @Override
    protected void onQueryChanged() {
        // Each query change re-queries active friends from the session database and hands the new
        // cursor to the adapter.
        adapter.a(FriendsTable.instance.queryActive(session.database));
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        int flags = 0;
        // The adapter starts with a null cursor, so no rows show until a cursor is supplied.
        adapter = new ContactCursorAdapter(this, q(), R.layout.list_item_active_chats, null, flags);
        a(adapter);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // Accounts not yet signed up get only the waiting menu. Otherwise selectMode picks the
        // check-mode or the normal menu.
        if (session.isSignedUp()) {
            inflater.inflate(
                    selectMode ? R.menu.o_menu_active_chats_check_mode : R.menu.o_menu_active_chats,
                    menu);
            inflater.inflate(R.menu.o_menu_user_list_activity, menu);
        } else {
            inflater.inflate(R.menu.o_menu_user_list_sign_up_waiting, menu);
        }
    }

    @Override
    public void a(ListView l, View v, int position, long id) {
        if (selectMode) {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkForMM);
            // remove returns false when the id was not checked. When it was checked, the same call
            // unchecks it.
            if (!checkedIds.remove(id)) {
                // currently unselected, try to change to selected
                if (checkedIds.size() < 50) {
                    checkedIds.add(id);
                    checkBox.setChecked(true);
                } else {
                    Toast.makeText(q(), R.string.toast_room_too_many_checked_contact, Toast.LENGTH_SHORT).show();
                }
            } else {
                // previously selected, try to change to unselected
                checkBox.setChecked(false);
            }
        } else {
            Cursor friendCursor = (Cursor) adapter.getItem(position);
            // Attention values 1 and 2 mark a pending request. Such rows show a toast and never
            // open a chat.
            if (FriendsTable.instance.getAttentionR(friendCursor)==1 ||
                FriendsTable.instance.getAttentionR(friendCursor)==2) {
                Toast.makeText(q(), R.string.toast_pending_request, Toast.LENGTH_SHORT).show();
            } else {
                int status = FriendsTable.instance.getStatus(friendCursor);
                // Only status 2 opens a chat. Request rows pick a toast by status 1 or other;
                // plain friends always get the unverified toast.
                if (status==2) {
                    openChat(id);
                } else {
                    int message = R.string.toast_unverified_friend;
                    if (FriendsTable.instance.isRequest(friendCursor)) {
                        if (status==1) {
                            message = R.string.toast_uncreated_room;
                        } else {
                            message = R.string.toast_unverified_room;
                        }
                    }
                    Toast.makeText(q(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public boolean a(MenuItem item) {
        // Items are handled only when w() is true. Otherwise false is returned so other handlers
        // can take the item.
        if (w()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Cursor cursor = (Cursor) adapter.getItem(info.position);

            int id = item.getItemId();
            switch (id) {
                case R.id.action_verify_friend:
                case R.id.action_discard_requests:
                    Bundle contactData = new Bundle();
                    contactData.putLong("friendId", info.id);
                    new ContactDialogFragment().runAction(id, contactData, q());
                    return true;
                case R.id.action_room_members:
                    contactData = new Bundle();
                    contactData.putLong("friendId", info.id);
                    new RoomDialogFragment().runAction(id, contactData, q());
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
                    // unreadMessage is true only when the C attention count is above zero.
                    confirmData.putBoolean("unreadMessage", FriendsTable.instance.getAttentionC(cursor)>0);
                    new ContactDialogFragment().runAction(id, confirmData, q());
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        // Request rows always get the verified room menu. For other rows, attention 1 or 2 picks
        // the pending-request menu.
        q().getMenuInflater().inflate(
                FriendsTable.instance.isRequest(cursor) ?
                        R.menu.c_menu_active_chats_room_verified :
                FriendsTable.instance.getAttentionR(cursor)==1 ||
                FriendsTable.instance.getAttentionR(cursor)==2 ?
                        R.menu.c_menu_active_chats_friend_request_exists :
                        R.menu.c_menu_active_chats_friend_verified,
                menu);
    }

    @Override
    public boolean b(MenuItem item) {
        boolean result;
        Bundle args = new Bundle();
        int id = item.getItemId();

        switch (id) {
            case R.id.action_clear_checked_chats:
            case R.id.action_delete_checked_chats:
            case R.id.action_send_broadcast_message:
                int i = 0;
                // The array is sized from checkedIds. With nothing checked, a toast is shown and
                // no dialog runs.
                long[] ids = new long[checkedIds.size()];
                if (ids.length==0) {
                    // nothing was checked
                    Toast.makeText(q(), R.string.toast_no_valid_contact, Toast.LENGTH_SHORT).show();
                    result = true;
                    break;
                }
                for (long checked: checkedIds) {
                    ids[i++] = checked;
                }
                // No break here. The checked-chat actions fall through to the same dialog as the
                // all-chats actions, which get an empty bundle.
                args.putLongArray("friendIds", ids);
            case R.id.action_clear_all_chats:
            case R.id.action_delete_all_chats:
                new ContactDialogFragment().runAction(id, args, q());
                result = true;
                break;
            case R.id.action_toggle_select_mode:
                selectMode = !selectMode;
                // Leaving select mode drops every checked id, so the next selection starts empty.
                if (!selectMode) {
                    checkedIds.clear();
                }
                // Rows are redrawn so the checkboxes match the new mode.
                adapter.notifyDataSetChanged();
                q().h();
                result = true;
                break;
            default:
                result = super.b(item);
        }

        return result;
    }

    @Override
    protected Cursor getCursor() {
        return adapter.a();
    }
}
