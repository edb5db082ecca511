package al.bts.eagle.dialog;

import app.eagle.BaseLoginActivity;
import app.eagle.ChatService;
import app.eagle.LoginActivity;
import app.eagle.R;

import al.bts.eagle.database.FriendRow;
import al.bts.eagle.database.GroupRow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;

/**
 * Runs the action chosen in a friend dialog. Local changes finish at once on the UI thread. Server
 * or longer work runs in an ActionTask, whose result comes back through dispatchResult.
 */
class FriendActionClickListener implements View.OnClickListener {

    /**
     * The action id selects the switch case. The friend, checkedFriends, group and args are read
     * only by the cases and tasks that need them. The dialogTag must match the tag the fragment
     * was shown with.
     */
    public FriendActionClickListener(int action, FriendRow friend, Collection<FriendRow> checkedFriends,
                                     GroupRow group, ChatService appState, View view, String dialogTag, Bundle args) {
        this.actionId = action;
        this.friend = friend;
        this.checkedFriends = checkedFriends;
        this.group = group;
        this.store = appState;
        this.dialogView = view;
        this.fragmentTag = dialogTag;
        this.args = args;
    }

    private final int actionId;
    final FriendRow friend;
    final Collection<FriendRow> checkedFriends;
    private final GroupRow group;
    final ChatService store;
    private final View dialogView;
    private final String fragmentTag;
    final Bundle args;

    /**
     * On the password failure path, the login redirect replaces both the broadcast and the
     * dismissal. For import and export from login, the normal path runs instead.
     */
    private void showResult(final ContactDialogFragment fragment, final boolean dismiss, final String action,
                            final int messageId, final Object... formatArgs) {
        // A messageId of 0 shows no toast, for actions whose broadcast or dismissal is the only
        // feedback.
        if (messageId != 0) {
            // With no format args the resource text is used as it is. With args the string goes
            // through String.format, e.g. the filename after a successful export.
            Toast.makeText(fragment.getContext(),
                    formatArgs.length == 0
                            ? fragment.getResources().getText(messageId)
                            : String.format(fragment.getResources().getString(messageId), formatArgs),
                    Toast.LENGTH_SHORT).show();
        }
        // enable OK button again that was disabled after click
        ((AlertDialog) fragment.getDialog()).getButton(Dialog.BUTTON_POSITIVE)
                .setEnabled(true);
        // re-login necessary if password check failed
        if (messageId == R.string.toast_password_not_ok
                // but not in error case when dialog is being used for import or export
                // operation which also requires the password
                && fragment.action != R.id.action_import
                && fragment.action != R.id.action_export_from_login) {
            // return to login screen
            fragment.startActivity(new Intent(fragment.getContext(), LoginActivity.class));
        } else {
            // send notification broadcast if necessary
            if (action != null) store.sendBroadcastAction(action);
            // dismiss dialog if required
            if (dismiss) fragment.dismiss();
        }
    }

    // extracted dispatching helper
    void dispatchResult(final boolean dismiss,
                        final String action,
                        final int messageId, final Object... formatArgs) {
        // obtain current dialog fragment by its tag
        ContactDialogFragment fragment = (ContactDialogFragment)
                ((BaseLoginActivity) store.activity).getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // The fragment is looked up again by tag at dispatch time rather than being held.
        // store.activity must be a BaseLoginActivity here. If no fragment has the tag, showResult
        // throws; ActionTask drops that exception for background results.
        showResult(fragment, dismiss, action, messageId, formatArgs);
    }

    /**
     * Every path must end in dispatchResult, directly or through a task, because that is what
     * enables OK again.
     */
    @Override
    public void onClick(View v) {
        // execute various actions synchronously or asynchronously;
        // the button is enabled again when the result is dispatched
        v.setEnabled(false);
        switch (actionId) {
            case R.id.action_sync_from_server:
                new SyncFromServerTask(this).execute();
                break;
            case R.id.action_sync_to_server:
                new SyncToServerTask(this).execute();
                break;
            // Chat clearing and deleting run synchronously, then dismiss and send userlist_update
            // so the list is redrawn.
            case R.id.action_clear_chat: {
                store.resetFriend(friend, /* false = don't delete */ false);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_cleared);
                break;
            }
            case R.id.action_delete_chat: {
                store.resetFriend(friend, /* true = delete */ true);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_deleted);
                break;
            }
            case R.id.action_clear_all_chats: {
                store.clearAttentionAndNotifications(/* false = don't delete */ false);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_cleared);
                break;
            }
            case R.id.action_delete_all_chats: {
                store.clearAttentionAndNotifications(/* true = delete */ true);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_deleted);
                break;
            }
            // Only the chats of checkedFriends are affected; the same holds for the delete variant
            // below.
            case R.id.action_clear_checked_chats: {
                store.resetAll(checkedFriends, /* false = don't delete */ false);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_cleared);
                break;
            }
            case R.id.action_forward_message_to_checked: {
                // forward the checked texts if the message field is not editable,
                // otherwise send the entered text like a broadcast message
                if (!dialogView.findViewById(R.id.input_message).isEnabled()) {
                    // forward messages in background and update user list afterwards
                    new ForwardMessagesTask(this).execute();
                    // This break keeps the forward path from also sending the field text. An
                    // editable field falls through to the broadcast case.
                    break;
                } // intentionally no break;
            }
            // Reached directly or by fall-through. Either way the typed text goes to
            // checkedFriends.
            case R.id.action_send_broadcast_message: {
                // get message text
                String message = ((TextView) dialogView.findViewById(R.id.input_message)).getText().toString();
                // skip request if message text is empty
                if (!message.isEmpty()) {
                    // broadcast message in background and update user list afterwards
                    new SendBroadcastTask(this, message).execute();
                } else {
                    // Empty text sends nothing and shows no toast, but OK is enabled again and the
                    // dialog stays open.
                    dispatchResult(false, null, 0);
                }
                break;
            }
            case R.id.action_delete_checked_chats: {
                store.resetAll(checkedFriends, /* true = delete */ true);
                dispatchResult(true, "al.bts.eagle.userlist_update",
                        R.string.toast_chat_deleted);
                break;
            }
            // Both ids share one form. A spinner id of -1 is resolved to a group later, inside
            // AddFriendTask.
            case R.id.action_add_friend:
            case R.id.action_add_as_friend: {
                // extract userId
                String userId = ((TextView) dialogView.findViewById(R.id.input_userId)).getText().toString();
                // extract selected group if any
                long selectedGroupId = ((Spinner) dialogView.findViewById(R.id.input_group_spinner)).getSelectedItemId();
                // extract secret
                String secret = ((TextView) dialogView.findViewById(R.id.input_secret)).getText().toString();
                // skip request if userId is empty
                if (userId.isEmpty()) {
                    // Validation failures pass dismiss false, so the entered values stay for
                    // correction.
                    dispatchResult(false, null, R.string.toast_userId_empty);
                    break;
                }
                // skip request if check box is checked but secret is empty
                if (secret.isEmpty() &&
                        ((CheckBox) dialogView.findViewById(R.id.input_send_request)).isChecked()) {
                    // A secret is required only when the send-request box is checked. An empty
                    // secret with the box unchecked still proceeds, and AddFriendTask then reports
                    // a friend added rather than a request sent.
                    dispatchResult(false, null, R.string.toast_secret_empty);
                    break;
                }
                // extract givenName
                String givenName = ((TextView) dialogView.findViewById(R.id.input_givenName)).getText().toString();
                // extract new group name used if group id is -1 (which means "new group")
                String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                // add friend in background and update user list afterwards
                new AddFriendTask(this, userId, givenName,
                        selectedGroupId, newGroupName, secret).execute();
                break;
            }
            // Empty inputs are not rejected here. The task passes them to verifyFriendRequest as
            // entered, and the group is resolved in the background.
            case R.id.action_verify_friend: {
                // extract selected group if any
                long selectedGroupId = ((Spinner) dialogView.findViewById(R.id.input_group_spinner)).getSelectedItemId();
                // extract givenName
                String givenName = ((TextView) dialogView.findViewById(R.id.input_givenName)).getText().toString();
                // extract secret
                String secret = ((TextView) dialogView.findViewById(R.id.input_secret)).getText().toString();
                // extract new group name used if group id is -1 (which means "new group")
                String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                // verify friend in background and update user list afterwards
                new VerifyFriendTask(this, givenName, selectedGroupId, newGroupName, secret).execute();
                break;
            }
            // givenName holds the room name, and CreateRoomTask also passes checkedFriends to
            // createRoom.
            case R.id.action_create_room: {
                // extract selected group if any
                long selectedGroupId = ((Spinner) dialogView.findViewById(R.id.input_group_spinner)).getSelectedItemId();
                // extract room name
                String givenName = ((TextView) dialogView.findViewById(R.id.input_givenName)).getText().toString();
                // extract new group name used if group id is -1 (which means "new group")
                String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                // create room in background and update user list afterwards
                new CreateRoomTask(this, givenName, selectedGroupId, newGroupName).execute();
                break;
            }
            case R.id.action_send_friend_request: {
                // extract secret but skip request if it is empty
                String secret = ((TextView) dialogView.findViewById(R.id.input_secret)).getText().toString();
                if (secret.isEmpty()) {
                    dispatchResult(false, null, R.string.toast_secret_empty);
                    break;
                }
                // send friend request in background and update user list afterwards
                new SendRequestTask(this, secret).execute();
                break;
            }
            case R.id.action_edit_friend: {
                // extract selected group if any
                long selectedGroupId = ((Spinner) dialogView.findViewById(R.id.input_group_spinner)).getSelectedItemId();
                // extract givenName
                String newGivenName = ((TextView) dialogView.findViewById(R.id.input_givenName)).getText().toString();
                // use new group name if group id is -1 (which means "new group")
                if (selectedGroupId == -1l) {
                    // Here the group is resolved on the UI thread. The add, verify and create-room
                    // paths resolve it inside their background task instead.
                    String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                    selectedGroupId = store.getOrCreateGroupId(newGroupName);
                }
                // edit givenName and group if necessary and update user list afterwards
                store.assignFriendGroup(friend, newGivenName, selectedGroupId);
                // A message id of 0 means the list refresh is the only feedback.
                dispatchResult(true, "al.bts.eagle.userlist_update", 0);
                break;
            }
            case R.id.action_move_checked_to_group: {
                // extract selected group if any
                long selectedGroupId = ((Spinner) dialogView.findViewById(R.id.input_group_spinner)).getSelectedItemId();
                // use new group name if group id is -1 (which means "new group")
                if (selectedGroupId == -1l) {
                    String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                    // Same resolution of id -1 as in the edit case, applied to all checked
                    // friends.
                    selectedGroupId = store.getOrCreateGroupId(newGroupName);
                }
                // move checked friends to selected group if necessary
                // and update user list afterwards
                store.assignGroupIdAll(checkedFriends, selectedGroupId);
                dispatchResult(true, "al.bts.eagle.userlist_update", 0);
                break;
            }
            case R.id.action_discard_requests: {
                // discard friend request and update user list afterwards
                store.discardRequests(friend);
                dispatchResult(true, "al.bts.eagle.userlist_update", 0);
                break;
            }
            case R.id.action_delete_friend: {
                // delete friend or room in background and update user list afterwards
                new DeleteFriendTask(this).execute();
                break;
            }
            case R.id.action_remove_from_room: {
                new RemoveFromRoomTask(this).execute();
                break;
            }
            case R.id.action_add_to_room: {
                // extract selected room
                long selectedRoomId = ((Spinner) dialogView.findViewById(R.id.input_room_spinner)).getSelectedItemId();
                // add to selected room in background and update user list afterwards
                new AddToRoomTask(this, selectedRoomId).execute();
                break;
            }
            case R.id.action_rename_group: {
                // get entered name
                String newGroupName = ((TextView) dialogView.findViewById(R.id.input_new_group_name)).getText().toString();
                // rename group and update user list afterwards
                if (store.renameGroup(group, newGroupName)) {
                    dispatchResult(true, "al.bts.eagle.userlist_update", 0);
                } else {
                    dispatchResult(false, null, R.string.toast_group_not_renamed);
                }
                break;
            }
            case R.id.action_delete_group: {
                // delete group and update user list afterwards
                store.deleteGroup(group);
                dispatchResult(true, "al.bts.eagle.userlist_update", 0);
                break;
            }
            case R.id.action_change_password: {
                // check old password
                String oldPassword = ((TextView) dialogView.findViewById(R.id.input_old_password)).getText().toString();
                if (!store.verifyPassword(oldPassword)) {
                    // show error message and return without action
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                    break;
                }
                // change password
                String newPassword = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                String newPassword2 = ((TextView) dialogView.findViewById(R.id.input_password_again)).getText().toString();
                // Both entries go to changePassword, which decides on match and length. A false
                // result keeps the dialog open.
                if (store.changePassword(newPassword, newPassword2)) {
                    dispatchResult(true,
                            null, R.string.toast_password_changed);
                } else {
                    // show error message and return without action
                    dispatchResult(false, null,
                            R.string.toast_password_not_match_or_short);
                }
                break;
            }
            case R.id.action_change_pin: {
                // check password
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                if (!store.verifyPassword(password)) {
                    // show error message and return without action
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                    break;
                }
                // change pin
                String pin = ((TextView) dialogView.findViewById(R.id.input_pin)).getText().toString();
                String pin2 = ((TextView) dialogView.findViewById(R.id.input_pin_again)).getText().toString();
                // Both entries go to setPinIfValid. A false result keeps the dialog open with the
                // mismatch-or-empty toast.
                if (store.setPinIfValid(pin, pin2)) {
                    dispatchResult(true, null,
                            R.string.toast_pin_changed);
                } else {
                    // show error message and return without action
                    dispatchResult(false, null,
                            R.string.toast_pin_not_match_or_empty);
                }
                break;
            }
            case R.id.action_change_fake_password: {
                // check password
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                if (!store.verifyPassword(password)) {
                    // show error message and return without action
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                    break;
                }
                // change fake password
                String fakePassword = ((TextView) dialogView.findViewById(R.id.input_fake_password)).getText().toString();
                String fakePassword2 = ((TextView) dialogView.findViewById(R.id.input_fake_password_again)).getText().toString();
                // Both entries go to setFakePassword. A false result keeps the dialog open.
                if (store.setFakePassword(fakePassword, fakePassword2)) {
                    dispatchResult(true, null,
                            R.string.toast_fake_password_changed);
                } else {
                    // show error message and return without action
                    dispatchResult(false, null,
                            R.string.toast_fake_password_not_ok);
                }
                break;
            }
            case R.id.action_export: {
                // check password before export
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                // This uses verifyPassword. The login variant below uses checkLoginPassword
                // instead.
                if (store.verifyPassword(password)) {
                    String filename = ((TextView) dialogView.findViewById(R.id.input_filename)).getText().toString();
                    boolean overwrite = ((CheckBox) dialogView.findViewById(R.id.input_overwrite_file)).isChecked();
                    // exportDatabase returns the toast id itself. Only the success id dismisses,
                    // and it passes the filename as the format argument.
                    int messageId = store.exportDatabase(filename, overwrite);
                    if (messageId == R.string.toast_export_succeeded) {
                        dispatchResult(true, null, messageId, filename);
                    } else {
                        dispatchResult(false, null, messageId);
                    }
                } else {
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                }
                break;
            }
            case R.id.action_export_from_login: {
                // check login password before export
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                // A wrong password here shows only a toast. showResult skips the login redirect
                // for this action.
                if (store.checkLoginPassword(password)) {
                    String filename = ((TextView) dialogView.findViewById(R.id.input_filename)).getText().toString();
                    boolean overwrite = ((CheckBox) dialogView.findViewById(R.id.input_overwrite_file)).isChecked();
                    int messageId = store.exportDatabase(filename, overwrite);
                    if (messageId == R.string.toast_export_succeeded) {
                        // Success here also sends adjust_layout, which the in-app export does not.
                        dispatchResult(true, "al.bts.eagle.adjust_layout", messageId, filename);
                    } else {
                        dispatchResult(false, null, messageId);
                    }
                } else {
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                }
                break;
            }
            case R.id.action_import: {
                // import data with the entered password
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                String filepath = ((TextView) dialogView.findViewById(R.id.input_filepath)).getText().toString();
                // importDatabase returns the toast id. If that id is toast_password_not_ok,
                // showResult still does not redirect, because the action is import.
                int messageId = store.importDatabase(password, filepath);
                if (messageId == R.string.toast_import_succeeded) {
                    dispatchResult(true, "al.bts.eagle.adjust_layout", messageId);
                } else {
                    dispatchResult(false, null, messageId);
                }
                break;
            }
            case R.id.action_reset_settings: {
                // reset settings
                store.resetPreferences();
                // The reset sends no broadcast; the toast and the dismissal are the only feedback.
                dispatchResult(
                        /* dismiss dialog */ true,
                        /* notification */ null,
                        R.string.toast_reset_settings);
                break;
            }
            case R.id.action_re_register: {
                new ReRegisterTask(this).execute();
                break;
            }
            case R.id.action_sign_out: {
                // check password before signing out
                String password = ((TextView) dialogView.findViewById(R.id.input_password)).getText().toString();
                if (store.verifyPassword(password)) {
                    // Sign-out runs in a task only after the password matches. A mismatch takes
                    // the login redirect in showResult.
                    new SignOutTask(this).execute();
                } else {
                    dispatchResult(false, null, R.string.toast_password_not_ok);
                }
                break;
            }
            case R.id.action_enable_notifications: {
                // enable notifications
                store.enableNotifications();
                // adjust layout
                dispatchResult(true, "al.bts.eagle.adjust_layout", 0);
                break;
            }
        }
    }
}
