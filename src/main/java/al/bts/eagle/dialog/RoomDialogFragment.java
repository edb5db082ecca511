/*
 * Builds one of four dialogs chosen by the "action" argument: an info text, a per-member delivery
 * status list for a room message, a room member list, or a plain message view. The two list
 * variants share the adapter and memberList fields. Each registers memberList for a context menu
 * whose entries hand the long-pressed row cursor to the listener classes, and registers a
 * broadcast receiver that re-queries the list into adapter. onDismiss undoes these registrations
 * and closes the adapter's cursor.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.RoomMemberTable;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class RoomDialogFragment extends BaseFriendDialog {

    /**
     * Set only by the two list actions and null otherwise; the receivers and ResendMessageTask
     * swap its cursor, and onDismiss closes the last one it holds.
     */
    android.support.v4.widget.ResourceCursorAdapter adapter;
    private ListView memberList;
    private int roomStatus;
    boolean isOwnRoom = false;
    /**
     * Registered in onCreateDialog by the two list actions; onDismiss unregisters it only when it
     * is non-null.
     */
    private BroadcastReceiver updateReceiver;

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Creates the dialog
        int action = getArguments().getInt("action");
        Context themedContext = createThemedContext();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(themedContext).setInverseBackgroundForced(true);
        // An action id that matches no case gives a dialog with nothing but the inverse-background
        // setting.
        switch (action) {
            case R.id.action_info:
                // label_info is a format string filled with the version name and two fixed values,
                // then rendered as HTML.
                dialogBuilder.setTitle(R.string.action_info)
                        .setMessage(Html.fromHtml(String.format(getResources().getString(R.string.label_info), appState.getVersionName(),
                            "flavor_eagle", 24
                        )));
                break;
            case R.id.action_show_room_message_status:
                // Both ids default to 0 when absent; the same pair goes to MessageStatusReceiver,
                // so each refresh repeats this query.
                long msgFriendId = getArguments().getLong("friendId", 0);
                long msgId = getArguments().getLong("messageId", 0);

                adapter = new MessageStatusAdapter(this, themedContext, R.layout.list_item_room_member,
                        RoomMemberTable.INSTANCE.queryRoomMembers(appState.database, msgFriendId, msgId), 0);

                View statuses = LayoutInflater.from(themedContext).inflate(R.layout.dialog_room_members, null);
                ListView memberList = (ListView) statuses.findViewById(android.R.id.list);
                memberList.setAdapter(adapter);

                dialogBuilder.setTitle(R.string.action_show_message_status).setView(statuses);
                // The local memberList hides the field, so it is copied here for
                // onCreateContextMenu and onDismiss.
                this.memberList = memberList;
                registerForContextMenu(memberList);
                // The long-click hint shows only on first creation, not when the dialog is rebuilt
                // from saved state.
                if (savedInstanceState == null) Toast.makeText(themedContext, R.string.toast_long_click_for_actions, Toast.LENGTH_SHORT).show();

                updateReceiver = new MessageStatusReceiver(this, msgFriendId, msgId);
                // Either a user-list update or a delivery broadcast makes MessageStatusReceiver
                // re-run the status query.
                IntentFilter filter = new IntentFilter("al.bts.eagle.userlist_update");
                filter.addAction("al.bts.eagle.delivery");
                themedContext.registerReceiver(updateReceiver, filter);

                break;
            case R.id.action_room_members:
                // The room's own row id arrives under the "friendId" key and also selects its
                // members.
                long roomId = getArguments().getLong("friendId", 0);

                Cursor cursor = FriendsTable.instance.queryById(appState.database, roomId);
                // The room row is read at its first position, and its user id and status are taken
                // before the cursor is closed.
                cursor.moveToNext();
                String roomUserId = FriendsTable.instance.getUserId(cursor);
                // A status of 2 unlocks the refresh button here and the resend-invitation and
                // remove entries in the context menu.
                roomStatus = FriendsTable.instance.getStatus(cursor);
                cursor.close();
                // isOwnRoom must be set before the adapter is built, because RoomMemberAdapter
                // reads it in its constructor to choose its columns.
                isOwnRoom = appState.isOwnRoom(roomUserId);

                adapter = new RoomMemberAdapter(this, themedContext, R.layout.list_item_room_member,
                        RoomMemberTable.INSTANCE.queryByFriendOrdered(appState.database, roomId), 0);

                View members = LayoutInflater.from(themedContext).inflate(R.layout.dialog_room_members, null);

                View refresh = members.findViewById(R.id.button_refresh);
                // The refresh button is made visible and given a listener only for status 2.
                if (roomStatus == 2) {
                    refresh.setVisibility(View.VISIBLE);
                    refresh.setOnClickListener(new RefreshRoomListener(this, roomUserId));
                }

                ListView listView = (ListView) members.findViewById(android.R.id.list);
                listView.setAdapter(adapter);

                dialogBuilder.setTitle(R.string.action_room_members).setView(members);
                this.memberList = listView;
                registerForContextMenu(listView);
                if (savedInstanceState == null)
                    Toast.makeText(themedContext, R.string.toast_long_click_for_actions, Toast.LENGTH_SHORT).show();

                // RoomMemberUpdateReceiver re-runs the ordered member query for this room on each
                // user-list update, the action string that a successful AddToRoomTask result
                // carries.
                updateReceiver = new RoomMemberUpdateReceiver(this, roomId);
                themedContext.registerReceiver(updateReceiver, new IntentFilter("al.bts.eagle.userlist_update"));
                break;
            case R.id.action_show_message:
                View content = LayoutInflater.from(themedContext).inflate(R.layout.dialog_show_message, null);
                ((TextView) content.findViewById(R.id.content)).setText(getArguments().getString("message"));

                // This variant sets no title, only the message text view.
                dialogBuilder.setView(content);
                break;
        }
        return dialogBuilder.create();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // getItem on a cursor adapter moves the shared cursor to the long-pressed row and returns
        // it, so every listener built below keeps that same cursor object.
        AdapterView.AdapterContextMenuInfo info = ((AdapterView.AdapterContextMenuInfo) menuInfo);
        Cursor cursor = (Cursor) memberList.getAdapter().getItem(info.position);
        switch (getArguments().getInt("action")) {
            case R.id.action_room_members:
                // A row with no member name offers adding as friend. Otherwise, the owner of a room
                // with status 2 may resend the invitation.
                if (RoomMemberTable.INSTANCE.getMemberName(cursor) == null)
                    menu.add(R.string.action_add_as_friend).setOnMenuItemClickListener(new AddFriendListener(this, cursor));
                else if (isOwnRoom && roomStatus == 2)
                    menu.add(R.string.action_resend_invitation).setOnMenuItemClickListener(new InviteListener(this, cursor));
                // The owner of a status-2 room is offered removal for every row, whether or not
                // the member has a name.
                if (isOwnRoom && roomStatus == 2)
                    menu.add(R.string.action_remove_from_room).setOnMenuItemClickListener(new RemoveFromRoomListener(this, cursor));
                // Copying the user id is offered on every member row.
                menu.add(R.string.action_copy_user_id).setOnMenuItemClickListener(new CopyUserIdListener(this, cursor));
                break;
            case R.id.action_show_room_message_status:
                // The message status list offers only a resend to the long-pressed member.
                menu.add(R.string.action_resend_message).setOnMenuItemClickListener(new ResendMessageListener(this, cursor));
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the setup of the list actions; each step is guarded because the info and message
        // variants set none of these fields.
        if (memberList != null) unregisterForContextMenu(memberList);
        if (updateReceiver != null) {
            android.support.v4.app.FragmentActivity activity = getActivity();
            // A detached fragment has no activity, and the receiver is then left registered.
            if (activity != null) activity.unregisterReceiver(updateReceiver);
        }
        // Closes the adapter's current cursor; changeCursor already closed every cursor it
        // replaced.
        if (adapter != null) adapter.getCursor().close();
        super.onDismiss(dialog);
    }

}
