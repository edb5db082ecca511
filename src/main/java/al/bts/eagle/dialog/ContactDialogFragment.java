/*
 * Builds one confirmation or input dialog for a contact, group, room or account action, chosen by
 * the "action" argument. onCreateDialog() first loads the target from the arguments: a single
 * friend, a group, or a list of friend ids. It then inflates the matching layout and fills
 * spinners or a summary of the selected contacts. onStart() later attaches a
 * FriendActionClickListener to the positive button using those loaded fields, so it relies on
 * onCreateDialog() having run. The button's enabled state survives recreation through
 * onSaveInstanceState() and the disabled field, and onDismiss() closes the spinner cursor.
 */
package al.bts.eagle.dialog;

import app.eagle.R;
import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.FriendsTable;
import al.bts.eagle.database.GroupRow;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.database.RoomMemberTable;
import al.bts.eagle.database.RowNotFoundException;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ContactDialogFragment extends BaseFriendDialog {
    /**
     * The single contact the action targets. It is loaded from the database for "friendId", has
     * only its user id set for "friendUserId", and stays null when neither argument is given.
     */
    private FriendRow            friend;
    /**
     * Holds FriendRow items. buildSelectedContactsText() replaces it with the values of a map
     * keyed by user id.
     */
    private Collection           selectedContacts;
    /**
     * Adapter of whichever spinner this action shows, built by setupGroupSpinner() or
     * setupRoomSpinner(); its cursor is closed in onDismiss().
     */
    private android.support.v4.widget.ResourceCursorAdapter adapter;
    /**
     * Loaded only from "groupId", and only when no friend argument is present; the group actions
     * read its name.
     */
    private GroupRow             group;
    /**
     * The inflated custom layout; it stays null for message-only actions and is handed as is to
     * FriendActionClickListener.
     */
    View                    view     = null;
    /**
     * Menu item id from the "action" argument; it selects the layout and title, and which contacts
     * qualify in buildSelectedContactsText().
     */
    int                     action;
    /**
     * Restored from saved state and applied once in onStart(), because the positive button can only
     * be reached once the dialog exists.
     */
    private boolean              disabled = false;

    /**
     * Requires view to be inflated first. The spinner lists every stored group and then one extra
     * row with id -1 for a new group, and preselects the friend's current group.
     */
    private void setupGroupSpinner() {
        // The extra row uses "_id" and the same name column as the group query, so MergeCursor can
        // stack the two cursors under one set of columns.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", GroupsTable.instance.columns[1]});
        matrixCursor.addRow(new Object[]{-1, getString(R.string.label_new_group)});

        // MergeCursor puts the stored groups first and the "new group" row last; only the name
        // column is bound to the text view.
        adapter = new GroupSpinnerAdapter(this, getActivity(), android.R.layout.simple_spinner_item, new MergeCursor(new Cursor[]{GroupsTable.instance.queryAll(appState.database), matrixCursor}), new String[]{GroupsTable.instance.columns[1]}, new int[]{android.R.id.text1}, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = view.findViewById(R.id.input_group_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new GroupSpinnerListener(this));

        // Only the add, verify and edit dialogs carry a friend, so the user id and name fields are
        // filled only in that case.
        if (friend != null) {
            ((TextView)view.findViewById(R.id.input_userId)).setText(friend.getUserId());
            ((TextView)view.findViewById(R.id.input_givenName)).setText(friend.getGivenName());
            Long groupId = friend.getGroupId();
            if (groupId != null) {
                // Compares each position's item id with the friend's group id, scanning from last
                // to first. Example: groups 3 and 7 plus the -1 row sit at positions 0, 1 and 2,
                // so groupId 7 selects position 1. With no match the spinner keeps its default
                // selection.
                for (int i = adapter.getCount() - 1; i >= 0; --i) {
                    if (adapter.getItemId(i) == groupId) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    private void setupRoomSpinner() {
        // The spinner lists only rooms owned by the current user.
        adapter = new NameCursorAdapter(this, getActivity(), android.R.layout.simple_spinner_item, FriendsTable.instance.queryRoomsByOwner(appState.database, appState.getUserId()), 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = view.findViewById(R.id.input_room_spinner);
        spinner.setAdapter(adapter);
    }

    /**
     * Builds the contact list text for the action. Returns null and closes the dialog by dismiss()
     * when no contact qualifies.
     */
    private String buildSelectedContactsText() {
        // tail collects directly qualifying contacts as "name, ". head collects one block per
        // expanded room, each block holding a label, the room's members and a closing blank line.
        StringBuilder tail = new StringBuilder();
        StringBuilder head = new StringBuilder();
        // Keyed by user id, so a contact reached both directly and through a room is kept once.
        HashMap<String, FriendRow> validContacts = new HashMap<>();
        Cursor cursor;
        FriendRow friend;
        boolean hasInvalidContact = false;
        // Needs selectedContacts, which is filled only from the "friendIds" argument in
        // onCreateDialog().
        for (Object f : selectedContacts) {
            friend = (FriendRow)f;
            // contacts that qualify for the chosen action
            if ((action == R.id.action_move_checked_to_group)
                || ((action == R.id.action_clear_checked_chats || action == R.id.action_delete_checked_chats) && (friend.getStatus() == 2))
                || (((action == R.id.action_forward_message_to_checked) || (action == R.id.action_send_broadcast_message)) && (friend.getAttentionR() != 1) && (friend.getAttentionR() != 2) && (friend.getStatus() == 2))
                || (((action == R.id.action_create_room) || (action == R.id.action_add_to_room)) && (!friend.isRoom()) && (friend.getStatus() == 2) && (!friend.getUserId().equals(appState.getUserId())))) {
                // Each name gets a trailing ", "; the last two characters are cut before
                // returning.
                tail.append(friend.toString()).append(", ");
                validContacts.put(friend.getUserId(), friend);
            }
            else if (((action == R.id.action_create_room) || (action == R.id.action_add_to_room)) && (friend.isRoom())) {
                // For room actions, a selected room row is expanded into its members, looked up
                // by the row's id.
                cursor = RoomMemberTable.INSTANCE.queryByColumn(appState.database, friend.getId());
                // The label is written only once, and only when at least one member of the room
                // qualifies.
                boolean startedHead = false;
                while (cursor.moveToNext()) {
                    FriendRow roomMember = new FriendRow(FriendsTable.instance);
                    try {
                        // A member whose user id has no friends row is skipped by the catch below.
                        roomMember.loadFirst(FriendsTable.instance.queryByUserId(appState.database, RoomMemberTable.INSTANCE.getMemberUserId(cursor)));
                        // Members need only status 2. Unlike direct contacts, they are not checked
                        // for being rooms or for being the current user.
                        if (roomMember.getStatus() == 2) {
                            validContacts.put(roomMember.getUserId(), roomMember);
                            if (!startedHead) {
                                startedHead = true;
                                head.append(String.format(getResources().getString(R.string.label_members_from), friend.toString()));
                            }
                            head.append(roomMember.toString()).append(", ");
                        }
                    }
                    catch (RowNotFoundException e) {
                        // non existent room member
                    }
                }
                // Each room's cursor is closed right after its members are read, inside the loop.
                cursor.close();
                if (startedHead) {
                    int length = head.length();
                    // Replaces the last member's ", " with a blank line, so "A, B, " becomes "A,
                    // B" followed by "\n\n".
                    head.delete(length - 2, length);
                    head.append("\n\n");
                }
            }
            else {
                hasInvalidContact = true;
            }
        }

        // When a room was expanded, all originally selected rows are put back into the map,
        // including rejected ones and the room rows themselves. Example: room R with members A and
        // B, plus contact C, gives the text "...A, B\n\nC, " and a collection holding A, B, C and
        // R.
        if (head.length() != 0) {
            head.append(tail);
            for (Object f : selectedContacts) {
                validContacts.put(((FriendRow)f).getUserId(), (FriendRow)f);
            }
            selectedContacts = validContacts.values();
        }
        else {
            // Without a room expansion, only the contacts that passed the check remain in the
            // collection.
            head = tail;
            selectedContacts = validContacts.values();
        }

        // Removes the last two characters. This is ", " when tail has content, or the final "\n\n"
        // when only room blocks were written.
        int length = head.length();
        if (length != 0) {
            // Warns only when some contacts were rejected but at least one other still qualified.
            if (hasInvalidContact) {
                Toast.makeText(getActivity(), R.string.toast_invalid_contact, Toast.LENGTH_SHORT).show();
            }
            head.delete(length - 2, length);
            return head.toString();
        }
        // Nothing qualified, so the dialog closes and null is passed to the caller's setText() or
        // setMessage().
        dismiss();
        Toast.makeText(getActivity(), R.string.toast_no_valid_contact, Toast.LENGTH_SHORT).show();
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The state is stored inverted under "disabled" and read back in onCreateDialog().
        out.putBoolean("disabled", !((AlertDialog)getDialog()).getButton(Dialog.BUTTON_POSITIVE).isEnabled());
        if (getArguments().getInt("action") == R.id.action_forward_message_to_checked) {
            // Saved only for the forward action, the one branch whose message input can be
            // toggled; it is read back in that branch of onCreateDialog().
            out.putBoolean("editDisabled", !getDialog().findViewById(R.id.input_message).isEnabled());
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are tried in order: friendId, then friendUserId, then groupId, then friendIds.
        // Only the first one present is used.
        Bundle args = getArguments();
        action = args.getInt("action");
        // 0 means the argument is absent.
        long   friendId = args.getLong("friendId", 0L);
        String userId;
        if (friendId != 0L) {
            friend = new FriendRow(FriendsTable.instance);
            friend.loadFirst(FriendsTable.instance.queryById(appState.database, friendId));
        }
        else if ((userId = args.getString("friendUserId")) != null) {
            friend = new FriendRow(FriendsTable.instance);
            // Only the user id is set, and nothing is read from the database.
            friend.setUserId(userId);
        }
        else {
            // -1 means the argument is absent.
            long groupId = args.getLong("groupId", -1L);
            if (groupId != -1L) {
                group = new GroupRow(GroupsTable.instance);
                group.loadFirst(GroupsTable.instance.queryById(appState.database, groupId));
            }
            else {
                long[] friendIds = args.getLongArray("friendIds");
                if (friendIds != null) {
                    // Ids with no matching row are dropped. selectedContacts stays null when
                    // "friendIds" is absent.
                    selectedContacts = new ArrayList(friendIds.length);
                    FriendRow friend;
                    for (long id : friendIds) {
                        friend = new FriendRow(FriendsTable.instance);
                        try {
                            friend.loadFirst(FriendsTable.instance.queryById(appState.database, id));
                            selectedContacts.add(friend);
                        }
                        catch (RowNotFoundException e) {
                            // invalid friend id
                        }
                    }
                }
            }
        }
        ContextThemeWrapper context = createThemedContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setInverseBackgroundForced(true);
        // An action with no case here leaves the builder with only the buttons added below.
        switch (action) {
            case R.id.action_add_as_friend:
            case R.id.action_add_friend:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_add_friend, null);

                // view must be assigned before setupGroupSpinner() runs, because that method looks
                // up its widgets in it.
                setupGroupSpinner();

                ((CheckBox)view.findViewById(R.id.input_send_request)).setOnCheckedChangeListener(new SecretCheckListener(this));

                builder.setTitle(R.string.action_add_friend).setView(view);
                break;
            case R.id.action_verify_friend:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_verify_friend, null);

                setupGroupSpinner();

                builder.setTitle(R.string.action_verify_friend).setView(view);
                break;
            case R.id.action_send_friend_request:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_send_request, null);

                ((TextView)view.findViewById(R.id.input_userId)).setText(friend.getUserId());

                builder.setTitle(R.string.action_send_friend_request).setView(view);
                break;
            case R.id.action_edit_friend:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_friend, null);

                setupGroupSpinner();

                builder.setTitle(R.string.action_edit_friend).setView(view);
                break;
            case R.id.action_delete_friend:
                // The nested choice picks the wording: the delete-room label for the user's own
                // room, the leave-room label for another room, and the delete-friend label
                // otherwise.
                builder.setTitle(R.string.action_delete_friend).setMessage(String.format(getString(friend.isRoom() ? appState.isOwnRoom(friend.getUserId()) ? R.string.label_delete_room : R.string.label_leave_room : R.string.label_delete_friend), friend.toString()));
                break;
            case R.id.action_add_to_room:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_add_to_room, null);

                ((TextView)view.findViewById(R.id.label_selected_contacts)).setText(buildSelectedContactsText());

                // The contact summary is built before the room spinner.
                setupRoomSpinner();

                builder.setTitle(R.string.action_add_to_room).setView(view);
                break;
            case R.id.action_remove_from_room:
                builder.setTitle(R.string.action_remove_from_room).setMessage(String.format(getString(R.string.label_remove_from_room), friend.toString()));
                break;
            case R.id.action_delete_chat:
                builder.setTitle(R.string.action_delete_chat);
                // The "unreadMessage" argument chooses the wording that mentions unread messages.
                builder.setMessage(String.format(args.getBoolean("unreadMessage") ? getString(R.string.label_delete_unread_chat_with) : getString(R.string.label_delete_chat_with), friend.toString()));
                break;
            case R.id.action_clear_chat:
                builder.setTitle(R.string.action_clear_chat);
                builder.setMessage(String.format(args.getBoolean("unreadMessage") ? getString(R.string.label_clear_unread_chat_with) : getString(R.string.label_clear_chat_with), friend.toString()));
                break;
            case R.id.action_delete_all_chats:
                builder.setTitle(R.string.action_delete_all_chats).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_clear_all_chats:
                builder.setTitle(R.string.action_clear_all_chats).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_delete_checked_chats:
                // buildSelectedContactsText() may already have dismissed the dialog and returned
                // null here.
                builder.setTitle(R.string.action_delete_checked_chats).setMessage(buildSelectedContactsText());
                break;
            case R.id.action_clear_checked_chats:
                builder.setTitle(R.string.action_clear_checked_chats).setMessage(buildSelectedContactsText());
                break;
            case R.id.action_export:
            case R.id.action_export_from_login:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_export, null);

                builder.setTitle(R.string.action_export).setView(view);
                break;
            case R.id.action_import:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_import, null);

                builder.setTitle(R.string.action_import).setView(view);
                break;
            case R.id.action_sign_out:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_sign_out, null);

                builder.setTitle(R.string.action_sign_out).setView(view);
                break;
            case R.id.action_delete_group:
                builder.setTitle(R.string.action_delete_group).setMessage(String.format(getString(R.string.label_delete_group), group.getName()));
                break;
            case R.id.action_rename_group:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_rename_group, null);

                ((TextView)view.findViewById(R.id.input_new_group_name)).setText(group.getName());

                builder.setTitle(R.string.action_rename_group).setView(view);
                break;
            case R.id.action_create_room:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_create_room, null);

                ((TextView)view.findViewById(R.id.label_selected_contacts)).setText(buildSelectedContactsText());

                setupGroupSpinner();

                builder.setTitle(R.string.action_create_room).setView(view);
                break;
            case R.id.action_move_checked_to_group:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_move_checked_to_group, null);

                ((TextView)view.findViewById(R.id.label_selected_contacts)).setText(buildSelectedContactsText());

                setupGroupSpinner();

                builder.setTitle(R.string.action_move_checked_to_group).setView(view);
                break;
            case R.id.action_change_password:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_change_password, null);

                builder.setTitle(R.string.action_change_password).setView(view);
                break;
            case R.id.action_change_pin:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_change_pin, null);

                builder.setTitle(R.string.action_change_pin).setView(view);
                break;
            case R.id.action_change_fake_password:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_change_fake_password, null);

                builder.setTitle(R.string.action_change_fake_password).setView(view);
                break;
            case R.id.action_reset_settings:
                builder.setTitle(R.string.action_reset_settings).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_re_register:
                builder.setTitle(R.string.action_re_register).setMessage(R.string.label_re_register);
                break;
            case R.id.action_sync_to_server:
                builder.setTitle(R.string.action_sync_to_server).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_sync_from_server:
                builder.setTitle(R.string.action_sync_from_server).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_enable_notifications:
                builder.setTitle(R.string.action_enable_notifications).setMessage(R.string.label_are_you_sure);
                break;
            case R.id.action_discard_requests:
                builder.setTitle(R.string.action_discard_requests).setMessage(String.format(getString(R.string.label_discard_requests), friend.toString()));
                break;
            case R.id.action_forward_message_to_checked:
            case R.id.action_send_broadcast_message:
                view = LayoutInflater.from(context).inflate(R.layout.dialog_send_broadcast_message, null);

                ((TextView) view.findViewById(R.id.label_selected_contacts)).setText(buildSelectedContactsText());

                EditText input = view.findViewById(R.id.input_message);
                input.setOnEditorActionListener(new SendEditorActionListener(this));

                if (action == R.id.action_send_broadcast_message) {
                    builder.setTitle(R.string.action_send_broadcast_message).setView(view);
                }
                else {
                    // On first creation the input starts enabled; after recreation it takes the
                    // saved "editDisabled" value.
                    input.setEnabled(savedInstanceState == null || savedInstanceState.getBoolean("editDisabled"));
                    CheckBox checkBox = view.findViewById(R.id.input_enable_edit);
                    View.OnClickListener listener = new ToggleEditClickListener(this, input, args);
                    // Calls the listener once so the input and checkbox start in the state it
                    // derives, before it is attached for user clicks.
                    listener.onClick(checkBox);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setOnClickListener(listener);
                    builder.setTitle(R.string.action_forward_message_to_checked).setView(view);
                }
                break;
        }
        if (savedInstanceState != null) {
            // Stored in the field because the positive button does not exist until the dialog is
            // shown; onStart() applies it.
            disabled = savedInstanceState.getBoolean("disabled");
        }
        // No positive listener is given here; onStart() puts one on the button, so a click no
        // longer dismisses the dialog on its own.
        return builder.setPositiveButton(R.string.button_ok, null).setNegativeButton(R.string.button_cancel, new CancelClickListener(this)).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog)getDialog();
        // Skipped when getDialog() returns null.
        if (d != null) {
            // Disables the button once after recreation. The flag is then cleared so later
            // onStart() calls leave the button alone.
            if (disabled) {
                d.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
            }
            disabled = false;
            // A new listener is installed each time onStart() runs. It captures the current fields,
            // including selectedContacts as rebuilt by buildSelectedContactsText().
            d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new FriendActionClickListener(action, friend, selectedContacts, group, appState, view, getTag(), getArguments()));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // adapter stays null for actions with no spinner.
        if (adapter != null) {
            adapter.getCursor().close();
        }
        super.onDismiss(dialog);
    }
}
