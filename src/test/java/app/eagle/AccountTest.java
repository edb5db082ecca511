/*
 * Drives the account lifecycle under Robolectric: sign-up, the server's answers, re-registration,
 * unlocking with password or PIN, encrypting a plain database, fake password, password and PIN
 * changes, auto-lock, sign-out and remote wipe. Real activities are built, fields filled and
 * buttons clicked, and pump() is called after each action before anything is checked. Private
 * helpers open the list or login screen, open a menu dialog by item id, fire a scheduled alarm by
 * action and count database rows. ShadowSystemClock moves time past the 3-minute and 30-minute
 * limits the tests name.
 */
package app.eagle;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import al.bts.eagle.database.EncryptedDatabaseHelper;
import al.bts.eagle.database.GroupsTable;
import al.bts.eagle.database.MessagesTable;
import al.bts.eagle.database.SettingsTable;
import al.bts.eagle.dialog.ContactDialogFragment;

import net.sqlcipher.database.SQLiteException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * pump(), server(), push(), keys() and the PIN, PASSWORD and ME constants are inherited, not
 * defined here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Harness {
    /**
     * Builds a fresh sign-up activity on every call, so a second call starts from empty fields
     * rather than text left by the first.
     */
    private NotSignedUpActivity signUpScreen(String pin, String pinAgain, String password, String passwordAgain) {
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.input_pin)).setText(pin);
        ((TextView) a.findViewById(R.id.input_pin_again)).setText(pinAgain);
        ((TextView) a.findViewById(R.id.input_password)).setText(password);
        ((TextView) a.findViewById(R.id.input_password_again)).setText(passwordAgain);
        a.findViewById(R.id.button_sign_up).performClick();
        // Lets whatever the click started run before the caller asserts.
        pump();
        return a;
    }

    /** A1: the sign-up screen creates the account: "su" goes out and enc_eagle.db opens with the password. */
    @Test
    public void signUpCreatesAccount() throws Exception {
        signUpScreen(PIN, PIN, PASSWORD, PASSWORD);
        // The outgoing packet of type su is the sign-up request; null would mean nothing was sent.
        final JSONObject su = sentOfType("su");
        assertNotNull(su);
        // The encrypted database file exists only once the account has been created.
        assertTrue(app.getDatabasePath("enc_eagle.db").exists());
        assertTrue(cs().isSignedIn());
        // The password typed into the form now verifies against the new account.
        assertTrue(cs().verifyPassword(PASSWORD));
    }

    /** A1: a PIN mismatch or a short password is refused with its toast and creates nothing. */
    @Test
    public void signUpRefusesMismatchAndShortPassword() {
        // The password pair here is valid, so only the PIN mismatch toast can appear.
        signUpScreen("1234", "4321", PASSWORD, PASSWORD);
        assertEquals(app.getString(R.string.toast_pin_not_match_or_empty), ShadowToast.getTextOfLatestToast());
        // The PINs now match, but the password is short enough to be refused.
        signUpScreen(PIN, PIN, "short", "short");
        assertEquals(app.getString(R.string.toast_password_not_match_or_short), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may leave the encrypted database file behind.
        assertFalse(app.getDatabasePath("enc_eagle.db").exists());
    }

    /** A2: the server's "su" answer stores the user id and signs in fully; the sign-in bar hides. */
    @Test
    public void signUpAnswerSignsInFully() throws Exception {
        // createAccount sets up local state only, so without the server's answer the account is
        // not yet fully signed in.
        cs().createAccount(PIN, PIN, PASSWORD, PASSWORD);
        assertFalse(cs().isSignedInFully());
        // The simulated server reply carries the user id the account must adopt.
        server(new JSONObject().put("type", "su").put("userId", ME));
        assertTrue(cs().isSignedInFully());
        assertEquals(ME, cs().getUserId());
        // A new list screen reads the current state, so its sign-in bar is GONE.
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.linear_layout_sign_in).getVisibility());
    }

    // ---- account and session helpers ----

    private ActivityController<UserListActivity> userList() {
        // setup() runs create, start and resume. The controller is returned rather than the
        // activity so tests can pause and resume it to simulate leaving and coming back.
        final ActivityController<UserListActivity> c = Robolectric.buildActivity(UserListActivity.class).setup();
        pump();
        return c;
    }

    private LoginActivity login() {
        // Each call builds a new login screen, then pump() settles whatever its creation started.
        final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pump();
        return a;
    }

    /** Types into the login screen's one field and presses OK. */
    private void enter(final LoginActivity a, final String text) {
        ((TextView) a.findViewById(R.id.input_pin_or_password)).setText(text);
        a.findViewById(R.id.button_ok).performClick();
        pump();
    }

    /**
     * The login screen has one field for either secret. The PIN is being asked exactly when its
     * hint equals the PIN hint string.
     */
    private boolean pinAsked(final LoginActivity a) {
        return app.getString(R.string.hint_pin_or_password_pin)
                .equals(((TextView) a.findViewById(R.id.input_pin_or_password)).getHint().toString());
    }

    /** Picks a menu item of the given fragment and returns the dialog it opened. */
    private AlertDialog menuDialog(final FragmentActivity host, final Fragment owner, final int item) {
        // RoboMenuItem carries only the item id, which is all onOptionsItemSelected switches on.
        owner.onOptionsItemSelected(new RoboMenuItem(item));
        pump();
        // Only items handled by a ContactDialogFragment work here. Any other fragment under that
        // tag, or none, makes this lookup fail.
        return (AlertDialog) ((ContactDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("ContactDialogFragment")).getDialog();
    }

    /**
     * The field is looked up inside the dialog, since dialog inputs live in the dialog's window,
     * not the activity's view tree.
     */
    private static void type(final AlertDialog d, final int id, final String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private void ok(final AlertDialog d) {
        // Clicking the positive button runs the dialog's own checks and action, and pump() lets
        // any follow-up work finish.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    private String toast() {
        // Only the newest toast is read, so each assertion checks the message the last action
        // produced.
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** Runs the pending AlarmManager alarm with this action, as the system does when it is due. */
    private void fireAlarm(final String action) throws Exception {
        final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scans every alarm scheduled through AlarmManager and fires only the first whose saved
        // intent has this action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                // send() delivers the PendingIntent at once, whatever time it was scheduled for.
                alarm.operation.send();
                pump();
                return;
            }
        }
        // Reached only when no alarm with this action is currently scheduled.
        fail("no alarm " + action);
    }

    /** No screen shown for 31 minutes: the reset alarm closes the database. Returns the account's channel. */
    private SecureChannel lockedAfterTimeout() throws Exception {
        // Captured while the account is open, so callers can still encrypt or decrypt packets
        // after the database is closed.
        final SecureChannel channel = keys();
        // The session is marked as used now, so the clock jump below counts from this moment.
        cs().touchSession();
        // 31 minutes puts the clock one minute past the 30-minute idle limit.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        fireAlarm("reset_alarm");
        return channel;
    }

    private int count(final String sql, final String... args) {
        // Requires an open database. The count is the size of the result cursor, which is closed
        // even when counting throws.
        final Cursor c = cs().database.openReadable().rawQuery(sql, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    // ---- A3 .. A12 ----

    /** A3: the sign-in button, menu re-register, the daily alarm and a GCM REGISTRATION intent reach the registration. */
    @Test
    public void signInAgainAndReRegister() throws Exception {
        signedIn();
        final UserListActivity list = userList().get();
        // The sign-in button on the list screen must send a new si packet and show the
        // registration toast.
        list.findViewById(R.id.button_sign_in).performClick();
        pump();
        assertNotNull(sentOfType("si"));
        assertEquals(app.getString(R.string.toast_registration_sent), toast());

        // The first tab page routes re-register to a ContactDialogFragment, and confirming its
        // dialog sends another si.
        ok(menuDialog(list, list.tabPages[0], R.id.action_re_register));
        assertEquals(app.getString(R.string.toast_registration_sent), toast());
        assertNotNull(sentOfType("si"));

        final android.content.SharedPreferences props = app.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE);
        // registerAlarm is zeroed first, so a non-zero value afterwards shows the alarm handler
        // wrote it again.
        props.edit().putLong("registerAlarm", 0).commit();
        fireAlarm("re_register_alarm");
        assertNotEquals(0, props.getLong("registerAlarm", 0));

        // setPackage keeps the broadcast inside the app. The new id must be stored as regId and
        // followed by another si.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "new-registration-id"));
        pump();
        assertEquals("new-registration-id", props.getString("regId", null));
        assertNotNull(sentOfType("si"));
    }

    /** A4: a wrong password is refused and the screen stays; the right one opens the database and replays the queue. */
    @Test
    public void unlockWithPasswordReplaysQueuedPackets() throws Exception {
        signedIn();
        final Peer peer = friend("200", "Ann");
        // The message is built while the account is open, so it can be queued once the database is
        // closed.
        final JSONObject message = peer.packet("m").put("packetId", "p1")
                .put("eMessage", peer.seal(ChatService.buildMessageJson(1, 0, 0, 1000, "while locked")));
        final SecureChannel channel = lockedAfterTimeout();
        assertNull(cs().database);
        final Bundle queued = channel.encryptToBundle(message);
        queued.putString("5", "1");
        // Pushed while the database is closed, so the packet cannot be stored yet.
        push(queued);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // While locked, a notification with id -1 must be showing for the held packet.
        assertNotNull(notifications.getNotification(-1));

        final LoginActivity a = login();
        // After the long timeout the database is closed, so the login screen asks for the
        // password, not the PIN.
        assertFalse(pinAsked(a));
        enter(a, "wrong password");
        assertEquals(app.getString(R.string.toast_password_not_ok), toast());
        // A refused password keeps the login screen open and the database closed.
        assertFalse(a.isFinishing());
        assertNull(cs().database);

        // a refusal that comes after the user has left the screen is dropped
        final ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginFragment f = (LoginFragment) left.get().getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The task is built for a screen that is then destroyed, and its result is delivered by
        // calling onPostExecute directly. The test passes only if that late refusal does not
        // throw.
        final PasswordUnlockTask late = new PasswordUnlockTask(f, left.get().findViewById(R.id.button_ok), left.get());
        left.pause().stop().destroy();
        late.onPostExecute(R.string.toast_password_not_ok);

        enter(a, PASSWORD);
        // The right password finishes the login screen.
        assertTrue(a.isFinishing());
        assertTrue(cs().isLocked());
        assertEquals(ME, cs().getUserId());
        // Exactly one stored row with the queued content shows the held packet was decrypted and
        // saved on unlock.
        assertEquals(1, count("select * from " + MessagesTable.INSTANCE.tableName + " where content=?", "while locked"));
        // The waiting notification is removed once the queue has been replayed.
        assertNull(notifications.getNotification(-1));
    }

    /** A5: after 3 minutes away the PIN unlocks; a wrong PIN is forgotten and the password is asked. */
    @Test
    public void unlockWithPinOrFallBackToPassword() throws Exception {
        signedIn();
        final ActivityController<UserListActivity> list = userList();
        list.pause();
        // 4 minutes away crosses the 3-minute limit, so resuming the list starts LoginActivity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        list.resume();
        assertEquals(LoginActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        LoginActivity a = login();
        // No reset alarm fired, so the database is still open and the shorter PIN is asked.
        assertTrue(pinAsked(a));
        enter(a, PIN);
        assertTrue(a.isFinishing());
        assertTrue(cs().isLocked());

        list.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        list.resume();
        a = login();
        // A wrong PIN is not retried. The stored PIN is cleared and the same screen switches to
        // the password.
        enter(a, "9999");
        assertEquals(app.getString(R.string.toast_pin_not_ok), toast());
        assertNull(cs().getPin());
        assertFalse(pinAsked(a));
        enter(a, "wrong password");
        assertEquals(app.getString(R.string.toast_password_not_ok), toast());
        // A wrong password after the PIN fallback leaves the database closed.
        assertNull(cs().database);
        enter(a, PASSWORD);
        assertTrue(a.isFinishing());
        // After the password opens the database, the PIN is readable again.
        assertEquals(PIN, cs().getPin());
    }

    /** A6: an unencrypted (imported) database asks for a first PIN and password and ends encrypted. */
    @Test
    public void firstPinAndPasswordEncryptPlainDatabase() throws Exception {
        // An empty password and the name eagle.db create the unencrypted database an import would
        // leave.
        final EncryptedDatabaseHelper plain = new EncryptedDatabaseHelper(app, "", "eagle.db");
        // A user id is written so the plain file holds account data to check after encryption.
        SettingsTable.instance.setValue(plain, "userId", ME);
        plain.close();
        assertFalse(cs().isDatabaseEncrypted());

        final LoginActivity a = login();
        ((TextView) a.findViewById(R.id.input_pin)).setText("1111");
        ((TextView) a.findViewById(R.id.input_pin_again)).setText(PIN);
        // Only the PINs are filled and they differ, so the PIN check refuses before the empty
        // password fields matter.
        a.findViewById(R.id.button_ok).performClick();
        pump();
        assertEquals(app.getString(R.string.toast_pin_not_match_or_empty), toast());
        // OK stays enabled after the refusal, so the user can try again.
        assertTrue(a.findViewById(R.id.button_ok).isEnabled());
        ((TextView) a.findViewById(R.id.input_pin)).setText(PIN);
        ((TextView) a.findViewById(R.id.input_pin_again)).setText(PIN);
        ((TextView) a.findViewById(R.id.input_password)).setText(PASSWORD);
        ((TextView) a.findViewById(R.id.input_password_again)).setText(PASSWORD);
        // With all four fields valid, this click encrypts the plain database.
        a.findViewById(R.id.button_ok).performClick();
        pump();

        assertTrue(a.isFinishing());
        assertTrue(cs().isDatabaseEncrypted());
        // The plain file is deleted once its contents have moved into the encrypted database.
        assertFalse(app.getDatabasePath("eagle.db").exists());
        assertEquals(PIN, cs().getPin());
        // Opened without a file name and with the password, then the user id is read back to show
        // the data survived encryption.
        final EncryptedDatabaseHelper encrypted = new EncryptedDatabaseHelper(app, PASSWORD);
        assertEquals(ME, SettingsTable.instance.getValue(encrypted, "userId"));
        encrypted.close();
    }

    /** A7: a fake password set from the menu (old password checked) wipes the account at login. */
    @Test
    public void fakePasswordOpensEmptyAccount() throws Exception {
        signedIn();
        // A group named Work is created so that its absence later shows the account data was
        // wiped.
        cs().getOrCreateGroupId("Work");
        final ActivityController<UserListActivity> list = userList();
        final AlertDialog d = menuDialog(list.get(), list.get().tabPages[0], R.id.action_change_fake_password);
        // The current password must be typed along with the fake one twice.
        type(d, R.id.input_password, PASSWORD);
        type(d, R.id.input_fake_password, "duress123");
        type(d, R.id.input_fake_password_again, "duress123");
        ok(d);
        assertEquals(app.getString(R.string.toast_fake_password_changed), toast());

        // The list is paused first, as leaving the app would do, before the timeout locks the
        // account.
        list.pause();
        lockedAfterTimeout();
        final LoginActivity a = login();
        enter(a, "duress123");
        assertTrue(a.isFinishing());
        assertNotEquals(ME, cs().getUserId());
        // A different 6-character user id shows a fresh account was opened rather than the old one
        // kept.
        assertEquals(6, cs().getUserId().length());
        assertEquals(0, count("select * from " + GroupsTable.instance.tableName + " where " + GroupsTable.instance.columns[1] + "=?", "Work"));
        // The fake password is removed once it has been used.
        assertNull(app.getSharedPreferences("PREF_PROPERTY", Context.MODE_PRIVATE).getString("fakePassword", null));
    }

    /** A8: change the password (the database is rekeyed) and the PIN, each after the old password. */
    @Test
    public void changePasswordAndPin() throws Exception {
        signedIn();
        final UserListActivity list = userList().get();
        AlertDialog d = menuDialog(list, list.tabPages[0], R.id.action_change_password);
        type(d, R.id.input_old_password, PASSWORD);
        type(d, R.id.input_password, "new password");
        type(d, R.id.input_password_again, "new password");
        ok(d);
        assertEquals(app.getString(R.string.toast_password_changed), toast());
        try {
            // Opening with the old password must now fail with SQLiteException, which shows the
            // file itself was rekeyed.
            new EncryptedDatabaseHelper(app, PASSWORD).close();
            fail("the old key still opens the database");
        } catch (SQLiteException expected) {
        }
        // The new password opens it, and close() releases it at once.
        new EncryptedDatabaseHelper(app, "new password").close();

        d = menuDialog(list, list.tabPages[0], R.id.action_change_pin);
        // The PIN change asks for the current password, which is now the new one.
        type(d, R.id.input_password, "new password");
        type(d, R.id.input_pin, "5678");
        type(d, R.id.input_pin_again, "5678");
        ok(d);
        assertEquals(app.getString(R.string.toast_pin_changed), toast());
        assertEquals("5678", cs().getPin());
        // The PIN is also stored in the settings table, not only in memory.
        assertEquals("5678", SettingsTable.instance.getValue(cs().database, "pin"));
    }

    /** A9: back within 3 minutes no login; after 30 minutes away the reset alarm closes the database. */
    @Test
    public void autoLock() throws Exception {
        signedIn();
        final ActivityController<UserListActivity> list = userList();
        list.pause();
        // 2 minutes is within the 3-minute limit, so resuming starts no activity.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        list.resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertTrue(cs().isLocked());

        list.pause();
        // A 31-minute jump then firing the reset alarm closes the database while the screen is
        // paused.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        fireAlarm("reset_alarm");
        assertNull(cs().database);
        list.resume();
        // Resuming then starts LoginActivity, which asks for the password because the database is
        // closed.
        assertEquals(LoginActivity.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(pinAsked(login()));
    }

    /** A10: sign out from the menu with the password: "so" sent, account removed, sign-up screen next. */
    @Test
    public void signOutFromMenu() throws Exception {
        signedIn();
        // The channel is kept so the outgoing sign-out packet can still be decrypted after the
        // account is gone.
        final SecureChannel channel = keys();
        final UserListActivity list = userList().get();
        final AlertDialog d = menuDialog(list, list.tabPages[0], R.id.action_sign_out);
        type(d, R.id.input_password, PASSWORD);
        ok(d);
        // The first recorded upstream message must be the so packet.
        assertEquals("so", channel.decryptFromBundle(gcm().upstream.get(0)).getString("type"));
        assertFalse(app.getDatabasePath("enc_eagle.db").exists());
        assertFalse(cs().isSignedIn());
        // After sign-out the list screen sends the user to sign up again.
        assertEquals(NotSignedUpActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** A10: the server's "so", a deleted_messages intent, a new registration id while locked sign out locally; the data stays. */
    @Test
    public void serverSignsOut() throws Exception {
        signedIn();
        final ActivityController<UserListActivity> screen = userList();
        final UserListActivity list = screen.get();
        // A server so only marks the account signed out. The list screen shows the sign-in bar
        // with the not-signed-in label.
        server(new JSONObject().put("type", "so"));
        assertTrue(cs().isSignedOut());
        assertEquals(View.VISIBLE, list.findViewById(R.id.linear_layout_sign_in).getVisibility());
        assertEquals(app.getString(R.string.label_not_signed_in), ((TextView) list.findViewById(R.id.label_sign_in_status)).getText().toString());

        // A server su signs back in fully before the next case is tried.
        server(new JSONObject().put("type", "su").put("userId", ME));
        assertTrue(cs().isSignedInFully());
        final Bundle deleted = new Bundle();
        deleted.putString("message_type", "deleted_messages");
        // A push with message_type deleted_messages also signs out, yet the database file stays.
        push(deleted);
        assertTrue(cs().isSignedOut());
        assertTrue(app.getDatabasePath("enc_eagle.db").exists());

        server(new JSONObject().put("type", "su").put("userId", ME));
        screen.pause();
        // After signing in again, the screen is paused and the account locked before the new
        // registration id arrives.
        lockedAfterTimeout();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName())
                .putExtra("registration_id", "new-registration-id"));
        pump();
        // A new registration id arriving while locked signs out as well.
        assertTrue(cs().isSignedOut());
    }

    /** A11: "6"="1" wipes the account and answers; with "7"="1" the device wipe needs an active admin. */
    @Test
    public void remoteWipe() throws Exception {
        signedIn();
        final Bundle wipe = new Bundle();
        wipe.putString("1", "w1");
        wipe.putString("6", "1");
        wipe.putString("7", "1");
        push(wipe);
        // The last upstream bundle is the answer, which must echo the value sent under key 1 and
        // carry 1 under key 6.
        final Bundle reply = gcm().upstream.get(gcm().upstream.size() - 1);
        assertEquals("w1", reply.getString("1"));
        assertEquals("1", reply.getString("6"));
        assertFalse(app.getDatabasePath("enc_eagle.db").exists());
        assertFalse(cs().isSignedIn());
        final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Without an active device admin the device wipe is skipped, even though the account was
        // removed.
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

        // Once WipeDataReceiver is an active admin, the same push calls the device wipe exactly
        // once.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, WipeDataReceiver.class));
        push(wipe);
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    /** A12: reset settings from the login menu brings the preferences back to their defaults. */
    @Test
    public void resetSettingsFromLogin() throws Exception {
        signedIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_notification), false).commit();
        // Notifications are turned off both in the default preferences and in the in-memory flag,
        // so the reset must restore both.
        cs().notificationsEnabled = false;
        // The account is locked so the reset is reached from the login screen.
        lockedAfterTimeout();
        final LoginActivity a = login();
        // The login fragment handles the reset item, and its dialog carries the tag menuDialog
        // looks up.
        final LoginFragment fragment = (LoginFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        ok(menuDialog(a, fragment, R.id.action_reset_settings));
        assertEquals(app.getString(R.string.toast_reset_settings), toast());
        assertTrue(cs().notificationsEnabled);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_notification), true));
        // Resetting settings leaves the account signed in.
        assertTrue(cs().isSignedIn());
    }

    /** A7/A10: the fake password may not be the real one; a wrong password closes the database and asks for login. */
    @Test
    public void menuDialogsRefuseBadPasswords() throws Exception {
        signedIn();
        final UserListActivity list = userList().get();
        AlertDialog d = menuDialog(list, list.tabPages[0], R.id.action_change_fake_password);
        type(d, R.id.input_password, PASSWORD);
        // Using the real password as the fake one is refused, and no fake password is stored.
        type(d, R.id.input_fake_password, PASSWORD);
        type(d, R.id.input_fake_password_again, PASSWORD);
        ok(d);
        assertEquals(app.getString(R.string.toast_fake_password_not_ok), toast());
        assertNull(cs().getFakePassword());
        // The first dialog is dismissed and pumped so the tag lookup below cannot return it.
        d.dismiss();
        pump();

        d = menuDialog(list, list.tabPages[0], R.id.action_sign_out);
        // A wrong password on sign-out sends no so and closes the database, but keeps the file.
        type(d, R.id.input_password, "not my password");
        ok(d);
        assertEquals(app.getString(R.string.toast_password_not_ok), toast());
        assertNull(sentOfType("so"));
        assertNull(cs().database);
        assertTrue(app.getDatabasePath("enc_eagle.db").exists());
        // The closed database sends the user to LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /** A9: the reset alarm while the login screen shows the PIN closes the database and switches it to the password. */
    @Test
    public void timeoutOnLoginScreenAsksPassword() throws Exception {
        signedIn();
        final ActivityController<UserListActivity> list = userList();
        list.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        list.resume();
        final LoginActivity a = login();
        // After 4 minutes away the login screen asks for the PIN.
        assertTrue(pinAsked(a));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        // The reset alarm fires while that same screen stays open.
        fireAlarm("reset_alarm");
        assertNull(cs().database);
        // The same screen switches to the password hint without being recreated.
        assertFalse(pinAsked(a));
    }
}
