package app.eagle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import al.bts.eagle.database.EncryptedDatabaseHelper;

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

    private DialogFragment shown(final FragmentActivity a, final String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void type(final DialogFragment f, final int id, final String text) {
        ((TextView) f.getDialog().findViewById(id)).setText(text);
    }

    private void ok(final DialogFragment f) {
        ((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        pump();
    }

    private static long count(final EncryptedDatabaseHelper db, final String table) {
        final Cursor c = db.openReadable().rawQuery("select count(*) from " + table, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** A friend who has sent one message. */
    private void friendWithMessage() throws Exception {
        final Peer bob = friend("200", "Bob");
        server(bob.packet("m").put("packetId", "p1").put("eMessage", bob.seal(new JSONObject()
                .put("id", "1").put("time", "1000").put("content", "hello"))));
        assertEquals(1, count(cs().database, "Messages"));
    }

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
        list.tabPages[0].onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        export(list, PASSWORD, "backup.db", false);
        final File out = new File(Environment.getExternalStorageDirectory(), "backup.db");
        assertEquals(app.getString(R.string.toast_export_succeeded, "backup.db"), ShadowToast.getTextOfLatestToast());
        assertTrue(out.exists());
        final EncryptedDatabaseHelper copy = new EncryptedDatabaseHelper(app, PASSWORD, out.getAbsolutePath());
        assertEquals(1, count(copy, "Friends"));
        assertEquals(0, count(copy, "Messages"));
        copy.close();

        list.tabPages[0].onOptionsItemSelected(new RoboMenuItem(R.id.action_export));
        final DialogFragment again = export(list, PASSWORD, "backup.db", false);
        assertEquals(app.getString(R.string.toast_file_exists), ShadowToast.getTextOfLatestToast());
        ((CheckBox) again.getDialog().findViewById(R.id.input_overwrite_file)).setChecked(true);
        ok(again);
        assertEquals(app.getString(R.string.toast_export_succeeded, "backup.db"), ShadowToast.getTextOfLatestToast());
    }

    /** F1: from the login screen's menu, with the database closed, the password opens it and the export runs. */
    @Test
    public void exportFromLogin() throws Exception {
        signedIn();
        friendWithMessage();
        cs().database.close();
        setStatic(ChatService.class, "instance", null);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, cs().database);
        final LoginFragment fragment = (LoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_from_login));
        export(login, "wrong-password", "login.db", false);
        assertEquals(app.getString(R.string.toast_password_not_ok), ShadowToast.getTextOfLatestToast());
        export(login, PASSWORD, "login.db", false);
        assertEquals(app.getString(R.string.toast_export_succeeded, "login.db"), ShadowToast.getTextOfLatestToast());
        final EncryptedDatabaseHelper copy = new EncryptedDatabaseHelper(app, PASSWORD,
                new File(Environment.getExternalStorageDirectory(), "login.db").getAbsolutePath());
        assertEquals(1, count(copy, "Friends"));
        copy.close();
    }
}
