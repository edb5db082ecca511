/*
 * Shows contact groups with their contacts in an expandable list backed by a GroupsTable cursor.
 * It routes context-menu and options-menu actions to dialogs, tasks and the session. onCreate
 * reads the arguments to pick forward mode and builds the adapter, onViewCreated attaches it, and
 * onQueryChanged swaps in a fresh cursor for the current search. The selectMode flag and
 * selectedIds, both from the page base class, hold the multi-select state: group selection and the
 * toggle action change it, and bulk actions read it. Because menus are inflated per mode, each
 * selectMode change is followed by supportInvalidateOptionsMenu.
 */
package app.eagle;

import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.dialog.ContactDialogFragment;
import al.bts.eagle.dialog.RoomDialogFragment;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Expandable contact list grouped by contact group. In forwardMode, menus and selection are
 * limited to valid forward targets. Otherwise selectMode switches a multi-select mode whose picks
 * are kept in selectedIds.
 */
public class UserListFragment extends UserListPageFragment {
    /**
     * Holds the group cursor, with children supplied by ContactTreeAdapter; it is built in
     * onCreate, so onViewCreated and onQueryChanged rely on onCreate having run first.
     */
    private ResourceCursorTreeAdapter cursorAdapter;
    /**
     * Set from the arguments in onCreate and read by every menu and selection decision below.
     */
    boolean forwardMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_user_list, container, false);
    }

    @Override
    protected void onQueryChanged() {
        // Without a user id, the adapter gets a null cursor and the list empties.
        if (session.hasUserId()) {
            Cursor newCursor;
            // A null or empty query lists all groups, any other query lists only matching groups,
            // and both pass the inverse of forwardMode.
            if (searchQuery == null || searchQuery.isEmpty())
                newCursor = GroupsTable.instance.queryWithFriendFlag(session.database, !forwardMode);
            else
                newCursor = GroupsTable.instance.searchGroups(session.database, !forwardMode, searchQuery, searchPattern);
            // changeCursor closes the previous cursor, so the old one must not be used after this.
            cursorAdapter.changeCursor(newCursor);
            int count = newCursor.getCount();
            // With zero groups, the empty label distinguishes no account from no search hits. A
            // single group is always expanded, while several groups are expanded only during a
            // search; a search matching 3 groups expands groups 0, 1 and 2.
            if (count == 0) {
                TextView noGroup = ((TextView) getActivity().findViewById(R.id.label_no_contact));
                if (searchQuery == null || searchQuery.isEmpty())
                    noGroup.setText(R.string.label_no_account);
                else
                    noGroup.setText(R.string.label_no_contacts_found);
            } else if (count == 1)
                ((ExpandableListView) getListView()).expandGroup(0);
            else if (searchQuery != null && !searchQuery.isEmpty()) {
                ExpandableListView expandableListView = (ExpandableListView) getListView();
                for (int i = 0; i < count; i++)
                    expandableListView.expandGroup(i);
            }
        } else
            cursorAdapter.changeCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A fragment opened for forwarding starts in selection mode; without arguments both
            // flags keep their current values.
            forwardMode = arguments.getStringArray("combinedTexts") != null;
            selectMode = forwardMode;
        }
        // The adapter starts with a null cursor, and onQueryChanged supplies the real one.
        cursorAdapter = new ContactTreeAdapter(this, getActivity(), null,
                R.layout.list_item_user_list_group, R.layout.list_item_user_list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a user id only the sign-up-waiting menu appears, and forward mode gets only its
        // own menu. Otherwise the check-mode or normal fragment menu is shown, plus the activity
        // menu.
        if (session.hasUserId())
            if (forwardMode)
                inflater.inflate(R.menu.o_menu_user_list_forward_mode, menu);
            else {
                inflater.inflate((selectMode) ? R.menu.o_menu_user_list_check_mode : R.menu.o_menu_user_list_fragment, menu);
                inflater.inflate(R.menu.o_menu_user_list_activity, menu);
            }
        else
            inflater.inflate(R.menu.o_menu_user_list_sign_up_waiting, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ExpandableListView expandableListView = (ExpandableListView) getListView();
        expandableListView.setAdapter(cursorAdapter);
        // The child click listener receives this fragment so clicks can use its mode and selection
        // state.
        expandableListView.setOnChildClickListener(new ContactChildClickListener(this));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections also reach pages that are off screen, so returning false lets
        // the visible page handle them.
        if (!getUserVisibleHint())
            return false;

        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();

        Cursor cursor;
        // Branches on whether the long-pressed row is a contact or a group, and info.id is that
        // row's id. Unknown item ids return false so other handlers can take them.
        switch (ExpandableListView.getPackedPositionType(info.packedPosition)) {
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                switch (itemId) {
                    case R.id.action_verify_friend:
                    case R.id.action_discard_requests:
                    case R.id.action_send_friend_request:
                    case R.id.action_edit_friend:
                    case R.id.action_delete_friend:
                        // These contact dialogs need only the row id, passed as "friendId".
                        Bundle bundle = new Bundle();
                        bundle.putLong("friendId", info.id);
                        new ContactDialogFragment().runAction(itemId, bundle, getActivity());
                        break;

                    case R.id.action_start_chat:
                        openChat(info.id);
                        break;

                    case R.id.action_poke:
                        // The contact row is read by id to get its user id, and the cursor is
                        // closed before the poke is sent.
                        cursor = FriendsTable.instance.queryById(session.database, info.id);
                        cursor.moveToNext();
                        String userId = FriendsTable.instance.getUserId(cursor);
                        cursor.close();

                        pokeUser(userId);
                        break;

                    case R.id.action_room_members:
                        bundle = new Bundle();
                        bundle.putLong("friendId", info.id);
                        new RoomDialogFragment().runAction(itemId, bundle, getActivity());
                        break;

                    case R.id.action_forward_message:
                        cursor = FriendsTable.instance.queryById(session.database, info.id);
                        cursor.moveToNext();

                        bundle = new Bundle();
                        // Forwarding from a single contact reuses the forward-to-checked dialog
                        // action with a one-element friendIds array and the texts taken from the
                        // fragment arguments.
                        bundle.putLongArray("friendIds", new long[]{FriendsTable.instance.readId(cursor)});

                        cursor.close();

                        bundle.putStringArray("combinedTexts", getArguments().getStringArray("combinedTexts"));
                        bundle.putStringArrayList("checkedTexts", getArguments().getStringArrayList("checkedTexts"));
                        new ContactDialogFragment().runAction(R.id.action_forward_message_to_checked, bundle, getActivity());
                        break;

                    case R.id.action_copy_user_id:
                        cursor = FriendsTable.instance.queryById(session.database, info.id);
                        cursor.moveToNext();

                        session.copyToClipboard(FriendsTable.instance.getUserId(cursor));
                        cursor.close();
                        break;

                    case R.id.action_recreate_room:
                        // The room task receives the whole menu info rather than just an id.
                        new CreateRoomTask(this, info).execute();
                        break;

                    case R.id.action_send_join_request:
                        cursor = FriendsTable.instance.queryById(session.database, info.id);
                        cursor.moveToNext();
                        userId = FriendsTable.instance.getUserId(cursor);
                        cursor.close();

                        // The join request is sent by user id, which is looked up from the row the
                        // same way as for a poke.
                        new SendRequestTask(this, userId).execute();
                        break;

                    default:
                        return false;
                }

                break;

            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                switch (itemId) {
                    case R.id.action_rename_group:
                    case R.id.action_delete_group:
                        Bundle bundle = new Bundle();
                        bundle.putLong("groupId", info.id);
                        new ContactDialogFragment().runAction(itemId, bundle, getActivity());
                        break;

                    case R.id.action_select_group_contacts:
                        ((ExpandableListView) getListView()).expandGroup(ExpandableListView.getPackedPositionGroup(info.packedPosition));

                        // Contacts come from the same filter as the visible list, either the whole
                        // group or only the search matches, so contacts hidden by the search are
                        // not selected.
                        if (searchQuery == null || searchQuery.isEmpty())
                            cursor = FriendsTable.instance.queryByGroupId(session.database, info.id);
                        else
                            cursor = FriendsTable.instance.searchByGroupId(session.database, info.id, searchQuery, searchPattern);

                        while (cursor.moveToNext()) {
                            // in forward mode only verified contacts without pending requests are selectable
                            if (forwardMode && (FriendsTable.instance.getAttentionR(cursor) == 1 || FriendsTable.instance.getAttentionR(cursor) == 2 || FriendsTable.instance.getStatus(cursor) != 2))
                                continue;
                            // Ids are added to the existing selection, and nothing already
                            // selected is removed.
                            selectedIds.add(FriendsTable.instance.readId(cursor));
                        }
                        cursor.close();

                        // Selecting a group turns selection mode on if it was off.
                        // supportInvalidateOptionsMenu() is called only on that change.
                        if (!selectMode) {
                            selectMode = true;
                            getActivity().supportInvalidateOptionsMenu();
                        }
                        // Redraws the rows so their check state reflects selectedIds.
                        cursorAdapter.notifyDataSetChanged();

                        break;

                    default:
                        return false;
                }

                break;
        }

        return true;
    }

    @Override
    protected Cursor getCursor() {
        // The base page class reads the current group cursor through this method.
        return cursorAdapter.getCursor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true for every case here except the default, which defers to the base
        // class.
        boolean handled = true;
        Bundle bundle = new Bundle();

        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.action_expand_collapse:
                ExpandableListView expandableListView = (ExpandableListView) getListView();

                // With 3 groups of which only group 1 is expanded, anyExpanded becomes true and
                // all three collapse, and the next press expands all three.
                int size = cursorAdapter.getGroupCount();
                boolean anyExpanded = false;
                for (int j = 0; j < size; ++j)
                    if (expandableListView.isGroupExpanded(j)) {
                        anyExpanded = true;
                        break;
                    }

                // collapse all groups if any is expanded, otherwise expand all
                for (int j = 0; j < size; ++j)
                    if (anyExpanded)
                        expandableListView.collapseGroup(j);
                    else
                        expandableListView.expandGroup(j);
                break;

            case R.id.action_toggle_select_mode:
                // Leaving selection mode drops all selections. The redraw and
                // supportInvalidateOptionsMenu() run in both directions.
                selectMode = !selectMode;
                if (!selectMode)
                    selectedIds.clear();
                cursorAdapter.notifyDataSetChanged();
                getActivity().supportInvalidateOptionsMenu();
                break;

            case R.id.action_sync_to_server:
            case R.id.action_sync_from_server:
            case R.id.action_add_friend:
                // These dialogs need no contact ids, so the bundle stays empty.
                new ContactDialogFragment().runAction(itemId, bundle, getActivity());
                break;

            case R.id.action_forward_message_to_checked:
                // Adds the forwarded texts from the arguments, then falls through to the shared
                // block below, which gathers the selected ids.
                bundle.putStringArrayList("checkedTexts", getArguments().getStringArrayList("checkedTexts"));
                bundle.putStringArray("combinedTexts", getArguments().getStringArray("combinedTexts"));
            case R.id.action_send_broadcast_message:
            case R.id.action_create_room:
            case R.id.action_add_to_room:
            case R.id.action_move_checked_to_group:

                // Copies the selected ids into an array for the bundle. With nothing selected, a
                // toast is shown and no dialog opens.
                long[] friendIds = new long[selectedIds.size()];
                if (friendIds.length == 0) {
                    Toast.makeText(getActivity(), R.string.toast_no_valid_contact, Toast.LENGTH_SHORT).show();
                    break;
                }
                int i = 0;
                for (Long friendId : selectedIds) {
                    friendIds[i] = friendId;
                    ++i;
                }

                bundle.putLongArray("friendIds", friendIds);
                new ContactDialogFragment().runAction(itemId, bundle, getActivity());
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResumeSession() {
        // The base class resumes the session first, and the group count below is read afterwards.
        super.onResumeSession();

        if (forwardMode)
            getActivity().setTitle(R.string.action_forward_message);

        // expand the only group, if there exist only one
        if (1 == cursorAdapter.getGroupCount())
            ((ExpandableListView) getListView()).expandGroup(0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

        Cursor cursor;
        switch (ExpandableListView.getPackedPositionType(info.packedPosition)) {
            case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
                // The contact row is fetched once to choose the menu and is closed after either
                // branch.
                cursor = FriendsTable.instance.queryById(session.database, info.id);
                cursor.moveToNext();
                if (!forwardMode) {
                    int status = FriendsTable.instance.getStatus(cursor);
                    // Rows where isRoom is true get a room menu chosen by status 2, 1 or
                    // anything else. Other rows get the request menu when the attention value is 1
                    // or 2; otherwise the menu depends on whether status is 2.
                    getActivity().getMenuInflater().inflate((FriendsTable.instance.isRoom(cursor)) ?
                            ((status == 2) ? R.menu.c_menu_room_verified :
                                    ((status == 1) ?
                                            R.menu.c_menu_room_not_created : R.menu.c_menu_room_not_verified)) :
                            ((FriendsTable.instance.getAttentionR(cursor) == 1 || FriendsTable.instance.getAttentionR(cursor) == 2) ?
                                    R.menu.c_menu_friend_request_exists :
                                    ((status == 2) ? R.menu.c_menu_friend_verified :
                                            R.menu.c_menu_friend_not_verified)), menu
                    );
                } else if (FriendsTable.instance.getAttentionR(cursor) == 1 || FriendsTable.instance.getAttentionR(cursor) == 2 ||
                        FriendsTable.instance.getStatus(cursor) != 2) {
                } else {
                    // Reached only in forward mode for rows with status 2 and an attention value
                    // other than 1 or 2, the same rows that group selection accepts; other
                    // forward-mode rows get no menu.
                    if (FriendsTable.instance.isRoom(cursor))
                        getActivity().getMenuInflater().inflate(R.menu.c_menu_room_forward_mode, menu);
                    else
                        getActivity().getMenuInflater().inflate(R.menu.c_menu_friend_forward_mode, menu);
                }
                cursor.close();
                break;


            case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
                // A group row with id -1 gets no menu. Group id 1 gets the group menu with rename
                // and delete disabled, and forward mode gets only the forward group menu.
                if (info.id != -1) {
                    if (!forwardMode) {
                        getActivity().getMenuInflater().inflate(R.menu.c_menu_group, menu);
                        if (info.id == 1) {
                            menu.findItem(R.id.action_rename_group).setEnabled(false);
                            menu.findItem(R.id.action_delete_group).setEnabled(false);
                        }
                    } else
                        getActivity().getMenuInflater().inflate(R.menu.c_menu_group_forward_mode, menu);
                }
                break;
        }
    }
}
