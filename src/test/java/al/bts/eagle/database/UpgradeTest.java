/*
 * Writes an old SQLCipher database by hand through JDBC: a Friends table with no group column, two
 * rows and user_version 5. It then opens the file with EncryptedDatabaseHelper and checks that
 * both rows come back when queried by group id 1.
 */
package al.bts.eagle.database;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /** An old database whose friends table has no groupId keeps its friends, all in the default group. */
    @Test
    public void oldFriendsTableKeepsItsRows() throws Exception {
        // The file sits at the app's own database path, so the helper below finds it by the same
        // name.
        final File file = RuntimeEnvironment.getApplication().getDatabasePath("enc_eagle.db");
        // A fresh test app may not have its databases directory yet, so it is created first.
        file.getParentFile().mkdirs();
        // The file is written in SQLCipher legacy-4 mode with the same password the helper is
        // given below, so the helper can open it.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:file:" + file
                + "?cipher=sqlcipher&legacy=4&key=" + URLEncoder.encode("pw", "UTF-8"));
             Statement s = c.createStatement()) {
            s.execute("create table Friends (_id integer primary key, userId text, aesKey blob, givenName text, status integer)");
            s.execute("insert into Friends (userId, givenName, status) values ('7', 'Ann', 2), ('8', 'Bob', 1)");
            // Setting user_version to 5 dates the file as an older schema for the helper that
            // opens it next.
            s.execute("pragma user_version = 5");
        }
        final EncryptedDatabaseHelper helper = new EncryptedDatabaseHelper(RuntimeEnvironment.getApplication(), "pw", "enc_eagle.db");
        final Cursor friends = FriendsTable.instance.queryByGroupId(helper, 1);
        // Both inserted friends are counted, so none was lost when the table was brought up to
        // date.
        assertEquals(2, friends.getCount());
        friends.moveToFirst();
        assertEquals("Ann", FriendsTable.instance.getGivenName(friends));
        friends.close();
        helper.close();
    }
}
