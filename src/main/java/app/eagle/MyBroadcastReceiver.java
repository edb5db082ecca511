/*
 * Dispatches app broadcasts by action. Alarms either re-register GCM or check the session timeout,
 * and boot only creates ChatService. Sign-in posts a notification, and dismiss_poke stops the poke
 * sound for an id. A message broadcast becomes a notification built while holding the ChatService
 * lock. Without a database, that notification is generic and opens UserListActivity. With a
 * database, the friend row from the "id" extra supplies the title, a count-aware text and the
 * notification id, and the notification opens ChatActivity.
 */
package app.eagle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import al.bts.eagle.database.FriendsTable;

/**
 * Broadcast receivers
 */
public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final ChatService appState;
        final Cursor friendCursor;
        final Cursor senderCursor;
        String userId;
        String displayName;

        switch (intent.getAction()) {
            case "re_register_alarm":
                new GcmReRegisterTask(this, context).execute();
                break;

            case "reset_alarm":
                ChatService.getInstance(context.getApplicationContext()).checkSessionTimeout();
                break;

            case "android.intent.action.BOOT_COMPLETED":
                // Creating the instance is all that is needed after boot
                ChatService.getInstance(context.getApplicationContext());
                break;

            case "al.bts.eagle.message":
                appState = ChatService.getInstance(context.getApplicationContext());

                // The database check and every cursor read happen under the same lock, so the
                // database field cannot change partway through.
                synchronized (appState) { // Guards access to the database field
                    // With no database, friend details cannot be read. The notification then uses
                    // the app name, the generic or poked attention text, and id -1.
                    if (appState.database == null) {
                        intent.setClass(context, UserListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        appState.showNotification(intent, context.getString(R.string.label_app_name), context.getString(intent.getBooleanExtra("poke", false) ? R.string.notification_poked_needs_attention : R.string.notification_needs_attention), -1);
                    } else {
                        // A missing "id" extra defaults to 0. If the cursor has no row, no
                        // notification is shown at all.
                        friendCursor = FriendsTable.instance.queryById(appState.database, intent.getLongExtra("id", 0));
                        try {
                            if (friendCursor.moveToNext()) {
                                // The incoming intent keeps its extras and is retargeted to
                                // ChatActivity before it is handed to showNotification.
                                intent.setClass(context, ChatActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                if (FriendsTable.instance.isRoom(friendCursor)) {
                                    // The room flag travels in the intent to the opened
                                    // ChatActivity.
                                    intent.putExtra("room", true);

                                    userId = intent.getStringExtra("senderUserId");
                                    senderCursor = FriendsTable.instance.queryByUserId(appState.database, userId);

                                    if (senderCursor.moveToNext()) {
                                        displayName = FriendsTable.instance.getDisplayName(senderCursor);
                                    } else {
                                        // An unknown sender is shown as "#" plus the user id, for
                                        // example "#42".
                                        displayName = "#" + userId;
                                    }

                                    // The sender cursor is closed as soon as the name is read.
                                    // Only the friend cursor is guarded by finally.
                                    senderCursor.close();
                                    // The attention count picks the plural form and fills the
                                    // first format slot, and the sender name fills the second. The
                                    // friend's row id, cast to int, becomes the notification id.
                                    appState.showNotification(intent, FriendsTable.instance.getDisplayName(friendCursor), String.format(context.getResources().getQuantityString(R.plurals.notification_new_room_message, FriendsTable.instance.getAttentionC(friendCursor)), FriendsTable.instance.getAttentionC(friendCursor), displayName), (int) FriendsTable.instance.readId(friendCursor));
                                } else {
                                    // For a poke, the fixed poked text replaces the message count.
                                    appState.showNotification(intent, FriendsTable.instance.getDisplayName(friendCursor), intent.getBooleanExtra("poke", false) ? context.getString(R.string.notification_poked) : String.format(context.getResources().getQuantityString(R.plurals.notification_new_message, FriendsTable.instance.getAttentionC(friendCursor)), FriendsTable.instance.getAttentionC(friendCursor)), (int) FriendsTable.instance.readId(friendCursor));
                                }
                            }
                        } finally {
                            // The friend cursor is closed even if building the notification
                            // throws.
                            friendCursor.close();
                        }
                    }
                }
                break;

            case "al.bts.eagle.sign_in":
                intent.setClass(context, UserListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Sign-in notices use notification id 0, which UserListActivity and
                // NotSignedUpActivity cancel.
                ChatService.getInstance(context.getApplicationContext()).showNotification(intent, context.getString(R.string.label_app_name), context.getString(R.string.notification_sign_in), 0);
                break;

            case "al.bts.eagle.dismiss_poke":
                ChatService.getInstance(context.getApplicationContext()).stopPokeSoundFor(intent.getLongExtra("id", 0));
                break;

            default:
                break;
        }
    }
}
