/*
 * Robolectric tests that drive the app's data features through its real activities and dialogs:
 * exporting the account database to external storage, importing one into a fresh install, the file
 * chooser, settings that must reach ChatService at once, the device admin switch, the about dialog
 * and the on-disk encryption. Each scenario is built on Harness. signedIn and friend create state
 * through server packets. menu picks an options item, and shown finds the dialog that opened. type
 * and ok fill in that dialog and confirm it. ok then calls pump, so toasts, started activities and
 * database changes exist before the asserts.
 */
package app.eagle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import net.sqlcipher.database.SQLiteException;

import al.bts.eagle.database.EncryptedDatabaseHelper;
import al.bts.eagle.database.SettingsTable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends Harness {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * A fragment's show is committed as a posted transaction, so the main looper is idled first;
     * without that findFragmentByTag would not see the dialog yet. The result is null when no
     * fragment has that tag.
     */
    private DialogFragment shown(final FragmentActivity a, final String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Selects an options-menu item as the activity does, which hands it on to its fragments. */
    private static void menu(final FragmentActivity a, final int id) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /**
     * findViewById answers null when the dialog has no view with that id, so a wrong id fails here
     * with a NullPointerException rather than at an assert.
     */
    private static void type(final DialogFragment f, final int id, final String text) {
        ((TextView) f.getDialog().findViewById(id)).setText(text);
    }

    /**
     * The positive button runs the fragment's own handling; pump then drains the looper and queued
     * services, so the resulting toast or started activity is in place for the next assert. The
     * dialog may stay open when the fragment refuses the input, which several tests rely on.
     */
    private void ok(final DialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    private static long count(final EncryptedDatabaseHelper db, final String table) {
        // The table name is joined into the SQL text, so only the fixed table names used in these
        // tests are passed.
        final Cursor c = db.openReadable().rawQuery("select count(*) from " + table, null);
        try {
            // count(*) always gives exactly one row, holding 0 for an empty table, so moveToFirst
            // needs no check; the cursor is closed in finally even if reading fails.
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** A friend who has sent one message. */
    private void friendWithMessage() throws Exception {
        // Bob is made a verified friend first, because the "m" packet's eMessage is sealed with
        // the key Bob shares with the account; the count assert proves the message was stored,
        // which gives the exports something to leave out.
        final Peer bob = friend("200", "Bob");
        server(bob.packet("m").put("packetId", "p1").put("eMessage", bob.seal(new JSONObject()
                .put("id", "1").put("time", "1000").put("content", "hello"))));
        assertEquals(1, count(cs().database, "Messages"));
    }

    /**
     * The export dialog and the import dialog share the tag ContactDialogFragment. The fragment is
     * returned so a test can change a field on the same dialog and confirm it again.
     */
    private DialogFragment export(final FragmentActivity a, final String password, final String name, final boolean overwrite) {
        final DialogFragment f = shown(a, "ContactDialogFragment");
        type(f, R.id.input_password, password);
        type(f, R.id.input_filename, name);
        ((CheckBox) f.getDialog().findViewById(R.id.input_overwrite_file)).setChecked(overwrite);
        ok(f);
        return f;
    }

    /** F1: export from the menu writes an encrypted copy with the contacts and without messages; an existing file needs overwrite. */
    @Test
    public void exportFromMenu() throws Exception {
        signedIn();
        friendWithMessage();
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        menu(list, R.id.action_export);
        export(list, PASSWORD, "backup.db", false);
        // The export is written at the root of external storage under the typed name.
        final File out = new File(Environment.getExternalStorageDirectory(), "backup.db");
        assertEquals(app.getString(R.string.toast_export_succeeded, "backup.db"), ShadowToast.getTextOfLatestToast());
        assertTrue(out.exists());
        // Opening the copy with the account password and reading its tables shows that the file is
        // encrypted with that password and holds a usable schema.
        final EncryptedDatabaseHelper copy = new EncryptedDatabaseHelper(app, PASSWORD, out.getAbsolutePath());
        // One friend and no messages: the export keeps contacts and drops message history.
        assertEquals(1, count(copy, "Friends"));
        assertEquals(0, count(copy, "Messages"));
        copy.close();

        menu(list, R.id.action_export);
        // Same name with overwrite unchecked: the existing file is kept and a toast says so.
        // Checking the box on that same dialog and confirming again replaces the file.
        final DialogFragment again = export(list, PASSWORD, "backup.db", false);
        assertEquals(app.getString(R.string.toast_file_exists), ShadowToast.getTextOfLatestToast());
        ((CheckBox) again.getDialog().findViewById(R.id.input_overwrite_file)).setChecked(true);
        ok(again);
        assertEquals(app.getString(R.string.toast_export_succeeded, "backup.db"), ShadowToast.getTextOfLatestToast());
    }

    /** F1: without mounted storage the export is refused; a wrong password in the app closes the session and asks for the login. */
    @Test
    public void exportRefused() throws Exception {
        signedIn();
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        // Storage is unmounted only after the activity is set up, so just the export step sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(list, R.id.action_export);
        final DialogFragment f = export(list, PASSWORD, "backup.db", false);
        assertEquals(app.getString(R.string.toast_cannot_access_primary_storage), ShadowToast.getTextOfLatestToast());
        // A storage refusal leaves the dialog open so the user can retry.
        assertTrue(f.getDialog().isShowing());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A wrong password while signed in is treated as more than a typo. The session's database
        // is closed (null), LoginActivity is started, and no file is written.
        export(list, "wrong-password", "backup.db", false);
        assertEquals(app.getString(R.string.toast_password_not_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, cs().database);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "backup.db").exists());
    }

    /** F1: from the login screen's menu, with the database closed, the password opens it and the export runs. */
    @Test
    public void exportFromLogin() throws Exception {
        signedIn();
        friendWithMessage();
        // Closing the database and clearing the singleton makes the next cs() build a fresh
        // ChatService with no open database, so the export from the login screen has to open it
        // with the typed password.
        cs().database.close();
        setStatic(ChatService.class, "instance", null);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting up the login screen alone does not open the database.
        assertEquals(null, cs().database);
        menu(login, R.id.action_export_from_login);
        // Here a wrong password only gives the toast and the same dialog takes the right one next;
        // export re-finds it by tag each time.
        export(login, "wrong-password", "login.db", false);
        assertEquals(app.getString(R.string.toast_password_not_ok), ShadowToast.getTextOfLatestToast());
        export(login, PASSWORD, "login.db", false);
        assertEquals(app.getString(R.string.toast_export_succeeded, "login.db"), ShadowToast.getTextOfLatestToast());
        final EncryptedDatabaseHelper copy = new EncryptedDatabaseHelper(app, PASSWORD,
                new File(Environment.getExternalStorageDirectory(), "login.db").getAbsolutePath());
        assertEquals(1, count(copy, "Friends"));
        copy.close();
    }

    /** A database file on external storage made with the app's helper: encrypted, or plain with an empty password. */
    private File databaseFile(final String name, final String password, final String userId) {
        final File f = new File(Environment.getExternalStorageDirectory(), name);
        // Passing a path makes the helper create the database at that path; the stored userId
        // gives the import an account to start.
        final EncryptedDatabaseHelper db = new EncryptedDatabaseHelper(app, password, f.getAbsolutePath());
        SettingsTable.instance.setValue(db, "userId", userId);
        db.close();
        return f;
    }

    /**
     * The sign-up screen's menu opens the import dialog under the same ContactDialogFragment tag
     * that export uses.
     */
    private DialogFragment importDialog(final NotSignedUpActivity a) {
        menu(a, R.id.action_import);
        return shown(a, "ContactDialogFragment");
    }

    private void importFile(final DialogFragment f, final String password, final String path) {
        type(f, R.id.input_password, password);
        type(f, R.id.input_filepath, path);
        ok(f);
    }

    /** F2: an encrypted export opens with its password and the account starts; the sign-up screen closes. */
    @Test
    public void importEncrypted() throws Exception {
        // A password different from PASSWORD shows that the imported account takes over the file's
        // own password.
        final File file = databaseFile("export.db", "other-pass1", "300");
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        importFile(importDialog(a), "other-pass1", file.getAbsolutePath());
        assertEquals(app.getString(R.string.toast_import_succeeded), ShadowToast.getTextOfLatestToast());
        assertTrue(cs().isDatabaseEncrypted());
        assertEquals("300", cs().getUserId());
        assertTrue(cs().verifyPassword("other-pass1"));
        // A successful import finishes the sign-up screen.
        assertTrue(a.isFinishing());
    }

    /** F2: a plain database becomes eagle.db and the login screen asks for a first PIN and password. */
    @Test
    public void importPlain() throws Exception {
        // An empty password both creates and opens the file as plain, with userId 301.
        final File file = databaseFile("plain.db", "", "301");
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        importFile(importDialog(a), "", file.getAbsolutePath());
        assertEquals(app.getString(R.string.toast_import_succeeded), ShadowToast.getTextOfLatestToast());
        // The import copies the file into the app's database directory as eagle.db. The account
        // counts as signed in but not encrypted.
        assertTrue(app.getDatabasePath("eagle.db").exists());
        assertTrue(cs().isSignedIn());
        assertFalse(cs().isDatabaseEncrypted());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The "again" fields for PIN and password are shown, so the login screen asks the user to
        // set both for the first time.
        assertTrue(login.findViewById(R.id.input_pin_again).isShown());
        assertTrue(login.findViewById(R.id.input_password_again).isShown());
    }

    /** F2: a wrong password or a missing file gives its toast, keeps the dialog open and starts nothing. */
    @Test
    public void importRefused() throws Exception {
        final File file = databaseFile("export.db", "other-pass1", "300");
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        final DialogFragment f = importDialog(a);
        // Both failures go through the same dialog: first a wrong password, then the right one
        // with a path that does not exist; each gives its own toast.
        importFile(f, "wrong-pass1", file.getAbsolutePath());
        assertEquals(app.getString(R.string.toast_password_not_ok), ShadowToast.getTextOfLatestToast());
        importFile(f, "other-pass1", file.getAbsolutePath() + ".missing");
        assertEquals(app.getString(R.string.toast_file_not_found), ShadowToast.getTextOfLatestToast());
        // Neither failure starts an account or finishes the sign-up screen.
        assertFalse(cs().isSignedIn());
        assertTrue(f.getDialog().isShowing());
        assertFalse(a.isFinishing());
    }

    /**
     * Items are matched by their toString text, and the first match is clicked with its position
     * as both position and id. An unlisted label throws, so a wrong label fails at once instead of
     * asserting on an unchanged screen.
     */
    private static void click(final ListView list, final String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(label + " not listed");
    }

    /** F3: the chooser from the import dialog lists the roots, enters folders, goes up to the root list and hands the file back. */
    @Test
    public void fileChooser() throws Exception {
        final File storage = Environment.getExternalStorageDirectory();
        final File chosen = new File(new File(storage, "docs"), "x.db");
        // Both must succeed for the chooser to list the folder and file.
        assertTrue(chosen.getParentFile().mkdirs() && chosen.createNewFile());
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        final DialogFragment imp = importDialog(a);
        final TextView path = imp.getDialog().findViewById(R.id.input_filepath);
        ((ViewGroup) path.getParent()).getChildAt(1).performClick();
        final DialogFragment chooser = shown(a, "FileDialog");
        final ListView list = chooser.getDialog().findViewById(android.R.id.list);
        final TextView dir = chooser.getDialog().findViewById(R.id.label_current_dir);
        final View back = chooser.getDialog().findViewById(R.id.button_back);
        // Folder entries, the storage root included, are labelled with a trailing slash, while
        // files are not (as "x.db" shows).
        final String primary = app.getString(R.string.label_primary_storage) + "/";
        // With the path field empty the chooser opens on the list of storage devices, shown in the
        // current-directory label.
        assertEquals(app.getString(R.string.label_storage_devices), dir.getText().toString());
        click(list, primary);
        assertEquals(storage.getAbsolutePath(), dir.getText().toString());
        click(list, "docs/");
        assertEquals(chosen.getParent(), dir.getText().toString());
        // Back walks up one level at a time: docs, then the storage root, then the device list,
        // where back is disabled.
        back.performClick();
        assertEquals(storage.getAbsolutePath(), dir.getText().toString());
        back.performClick();
        assertEquals(app.getString(R.string.label_storage_devices), dir.getText().toString());
        assertFalse(back.isEnabled());
        click(list, primary);
        click(list, "docs/");
        click(list, "x.db");
        // Confirming with a file selected writes its absolute path into the import field and
        // removes the chooser.
        ok(chooser);
        assertEquals(chosen.getAbsolutePath(), path.getText().toString());
        assertFalse(chooser.isAdded());
    }

    private static Preference pref(final SettingsActivity a, final int key) {
        // Preferences are looked up by the string resource that holds their key.
        return a.findPreference(a.getString(key));
    }

    /** Clicks a preference in the settings list, as the user does. */
    private static void clickPref(final SettingsActivity a, final int key) {
        // The adapter item is compared by identity with the Preference object, and the click goes
        // through the list so the preference's own click handling runs, as a tap would; the looper
        // is idled so listeners finish.
        final ListView list = a.getListView();
        final Preference p = pref(a, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == p) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not listed");
    }

    /** Clicks a ringtone preference and answers the ringtone picker with the given sound (null: silent). */
    private static void pickRingtone(final SettingsActivity a, final int key, final Uri sound) {
        clickPref(a, key);
        // The click must have started the picker for a result. receiveResult hands back the chosen
        // Uri, and a null extra stands for silent.
        final Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** F4: every preference of the settings screen takes effect in ChatService at once, with its summary. */
    @Test
    public void settingsTakeEffect() throws Exception {
        signedIn();
        final SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final ChatService cs = cs();
        final Uri ring = Uri.parse("content://settings/system/ringtone");

        // One click each flips a two-state preference. The asserts below show that the new values
        // reached the live ChatService fields without a restart.
        clickPref(a, R.string.key_notification);
        clickPref(a, R.string.key_room_notification_sound);
        clickPref(a, R.string.key_room_notification_vibrate);
        clickPref(a, R.string.key_enter_key);
        clickPref(a, R.string.key_notification_icon);
        assertFalse(cs.notificationsEnabled);
        assertFalse(cs.roomSoundEnabled);
        assertFalse(cs.roomVibrateEnabled);
        assertTrue(cs.enterKeySends);
        assertEquals(R.drawable.ic_stat_generic, cs.notificationIcon);

        // the host makes no Ringtone objects (RingtoneManager.getRingtone answers null), so the sounds are read as stored
        pickRingtone(a, R.string.key_notification_sound, ring);
        assertEquals(ring, cs.notificationSoundUri);
        pickRingtone(a, R.string.key_in_app_notification_sound, null);
        pickRingtone(a, R.string.key_poke_sound, null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Silent is stored as an empty string, not removed; a missing key would make getString
        // answer the null default here.
        assertEquals("", prefs.getString(a.getString(R.string.key_in_app_notification_sound), null));
        assertEquals("", prefs.getString(a.getString(R.string.key_poke_sound), null));
        assertEquals(a.getText(R.string.label_silent), pref(a, R.string.key_poke_sound).getSummary());

        ((ListPreference) pref(a, R.string.key_notification_vibrate)).setValue("2");
        ((ListPreference) pref(a, R.string.key_message_read_time)).setValue("500");
        ((ListPreference) pref(a, R.string.key_font_size)).setValue("20");
        assertEquals(2, cs.vibrateMode);
        assertEquals("Off", pref(a, R.string.key_notification_vibrate).getSummary().toString());
        assertEquals(500, cs.messageReadTime);
        assertEquals("0.5 seconds", pref(a, R.string.key_message_read_time).getSummary().toString());
        assertEquals(20, cs.fontSize);
        assertEquals("20 pt", pref(a, R.string.key_font_size).getSummary().toString());

        clickPref(a, R.string.key_actionbar_color);
        // The color picker is the latest AlertDialog, whose view is a text field for a hex ARGB
        // value. "#ff112233" becomes the int 0xff112233 (alpha ff, red 11, green 22, blue 33),
        // which is negative as a signed int.
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(picker).getView()).setText("#ff112233");
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff112233, cs.actionBarColor);
        assertEquals("#ff112233", pref(a, R.string.key_actionbar_color).getSummary().toString());
    }

    /** F5: the switch asks to add WipeDataReceiver as device admin, shows the real state on resume and removes it when off. */
    @Test
    public void deviceAdminSwitch() throws Exception {
        signedIn();
        final ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity a = c.get();
        final SwitchPreference toggle = (SwitchPreference) pref(a, R.string.key_administration);
        final ComponentName admin = new ComponentName(a, WipeDataReceiver.class);
        final DevicePolicyManager dpm = (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Switching on only asks the system to add WipeDataReceiver as device admin, so the switch
        // stays off until the admin is really active.
        clickPref(a, R.string.key_administration);
        final Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertFalse(toggle.isChecked());

        shadowOf(dpm).setActiveAdmin(admin);
        // Pausing and resuming makes the screen read the real admin state again, which now shows
        // the switch on.
        c.pause().resume();
        assertTrue(toggle.isChecked());

        // Switching off while checked removes the admin at once, without any system dialog.
        clickPref(a, R.string.key_administration);
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(toggle.isChecked());
    }

    /** F6: the about dialog from the activity menu shows the manifest's version name. */
    @Test
    public void aboutShowsVersion() throws Exception {
        signedIn();
        final UserListActivity list = Robolectric.buildActivity(UserListActivity.class).setup().get();
        menu(list, R.id.action_info);
        // The about dialog is found under the tag RoomDialogFragment.
        final DialogFragment about = shown(list, "RoomDialogFragment");
        final String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The version name from the manifest must be "1.0", and the dialog message must contain
        // "Version 1.0".
        assertEquals("1.0", version);
        assertTrue(shadowOf((AlertDialog) about.getDialog()).getMessage().toString().contains("Version 1.0"));
    }

    /** The account database is SQLCipher-encrypted on disk: no plain SQLite header, a wrong key refused, the right one reads. */
    @Test
    public void databaseEncryptedOnDisk() throws Exception {
        // With no path, the helper writes enc_eagle.db in the app's database directory, which is
        // the file read below.
        EncryptedDatabaseHelper db = new EncryptedDatabaseHelper(app, PASSWORD);
        SettingsTable.instance.setValue(db, "userId", ME);
        db.close();
        final byte[] head = new byte[16];
        // A plain SQLite file begins with the 16-byte header "SQLite format 3" plus a NUL, so the
        // first 16 bytes are read and the read must return all of them.
        try (java.io.FileInputStream in = new java.io.FileInputStream(app.getDatabasePath("enc_eagle.db"))) {
            assertEquals(16, in.read(head));
        }
        // ISO-8859-1 maps each byte to one char, so the raw header bytes compare directly with the
        // text.
        assertFalse(new String(head, "ISO-8859-1").startsWith("SQLite format 3"));
        try {
            // The constructor must throw SQLiteException for a wrong key. The AssertionError is
            // not caught by that catch, so opening with a wrong key fails the test.
            new EncryptedDatabaseHelper(app, "wrong-password");
            throw new AssertionError("opened with a wrong key");
        } catch (SQLiteException expected) {
        }
        // Reopening with the right password reads back the stored userId.
        db = new EncryptedDatabaseHelper(app, PASSWORD);
        assertEquals(ME, SettingsTable.instance.getValue(db, "userId"));
        db.close();
    }

    /** F3: a typed path seeds the chooser's folder and name; a missing file name is not handed back, a folder name opens it. */
    @Test
    public void fileChooserRules() throws Exception {
        final File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(new File(docs, "sub").mkdirs());
        final NotSignedUpActivity a = Robolectric.buildActivity(NotSignedUpActivity.class).setup().get();
        final DialogFragment imp = importDialog(a);
        final TextView path = imp.getDialog().findViewById(R.id.input_filepath);
        // A typed path seeds the chooser: it opens in the docs folder with old.db as the name,
        // even though no such file exists.
        path.setText(new File(docs, "old.db").getAbsolutePath());
        ((ViewGroup) path.getParent()).getChildAt(1).performClick();
        final DialogFragment chooser = shown(a, "FileDialog");
        final TextView dir = chooser.getDialog().findViewById(R.id.label_current_dir);
        final TextView name = chooser.getDialog().findViewById(R.id.input_filename);
        assertEquals(docs.getAbsolutePath(), dir.getText().toString());
        assertEquals("old.db", name.getText().toString());
        // Confirming a file name that does not exist hands nothing back and keeps the chooser
        // open.
        ok(chooser);
        assertTrue(chooser.getDialog().isShowing());
        // Typing the name of a folder and confirming opens that folder instead of returning it.
        // The import field still holds the path typed before.
        name.setText("sub");
        ok(chooser);
        assertEquals(new File(docs, "sub").getAbsolutePath(), dir.getText().toString());
        assertTrue(chooser.getDialog().isShowing());
        assertEquals(new File(docs, "old.db").getAbsolutePath(), path.getText().toString());
    }
}
