/*
 * Opens the app's SQLCipher database with a password held in a field, and builds or upgrades its
 * schema. Every open goes through openReadable or openWritable, which pass the current password to
 * the parent helper. The constructor opens the database at once, so any create or upgrade step
 * runs during construction. onCreate builds each table unless skipSchema is set. onUpgrade walks
 * one switch per table on the stored version; each step swallows its own errors, and most blocks
 * are followed by an ensureTable call. changePassword rekeys the file in place, and
 * exportEncrypted copies all content into a separate file under a new key.
 */
package al.bts.eagle.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class EncryptedDatabaseHelper extends DatabaseHelper {

    private final Context context;
    /**
     * Volatile because changePassword writes it without holding the lock that the synchronized
     * open methods hold, and they must see the new key.
     */
    public volatile String password;
    /**
     * When true, onCreate creates no tables, so a new file is opened but left empty; onUpgrade
     * does not look at this flag.
     */
    private final boolean skipSchema;

    /**
     * The two-argument form uses the file name "enc_eagle.db" and builds the full schema.
     */
    public EncryptedDatabaseHelper (Context context, String password) {

        this (context, password, "enc_" + "eagle.db");

    }

    public EncryptedDatabaseHelper (Context context, String password, String dbFileName) {

        this(context, password, dbFileName, false);

    }

    public EncryptedDatabaseHelper (
            Context context,
            String password,
            String dbFileName,
            boolean skipSchema) {

        // The upgrade switches below handle stored versions up to 28, one below the 29 passed
        // here.
        super(context, dbFileName, 29);
        this.context = context;
        // Both fields must be assigned before the open below: openWritable reads password, and
        // onCreate, which may run during that open, reads skipSchema.
        this.password = password;
        this.skipSchema = skipSchema;

        // Opening here runs any create or upgrade step during construction, before the helper is
        // handed to callers.
        openWritable();

    }

    /**
     * Both open methods read the password field at each call, so after changePassword every later
     * open uses the new key.
     */
    @Override
    public synchronized SQLiteDatabase openReadable() {

        return super.getReadableDatabase(password);

    }

    /**
     * Rekeys the open database first and only then stores the new password, so if changePassword
     * throws, the field still holds the key the file uses.
     */
    public void changePassword(String newPassword) {

        // openWritable takes the object's lock only while it opens; this method is not
        // synchronized, so the rekey itself runs outside that lock.
        SQLiteDatabase db = openWritable();
        // SQLCipher rekeys the already open file in place.
        db.changePassword(newPassword);
        password = newPassword;

    }

    @Override
    public synchronized SQLiteDatabase openWritable() {

        return super.getWritableDatabase(password);

    }

    /**
     * Copies the whole open database into convert.db in the app's database directory, keyed with
     * newPassword, through SQLCipher's attach-and-export; the open database and the password field
     * are left unchanged.
     */
    public void exportEncrypted (String newPassword) {

        SQLiteDatabase db = openWritable();

        // quotes in the key are doubled so the SQL literal stays intact
        String escapedPassword = newPassword == null ? null : newPassword.replace("'", "''");

        // String.format writes the File returned by getDatabasePath as its path text.
        db.rawExecSQL(String.format(
                "ATTACH DATABASE '%s' AS encrypted KEY '%s'",
                context.getDatabasePath("convert.db"), escapedPassword
        ));
        try {
            db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        }
        finally {
            // Detaching in finally frees the "encrypted" alias even when the export throws, so a
            // later call can attach it again.
            db.rawExecSQL("DETACH DATABASE encrypted");
        }

    }

    @Override
    public void onCreate (SQLiteDatabase db) {

        // With skipSchema nothing is created here, including the default group 1 that
        // GroupsTable.onCreate would insert.
        if (!skipSchema) {

            FriendsTable.instance.onCreate(db);
            SentRequestsTable.INSTANCE.onCreate(db);
            ReceivedRequestsTable.INSTANCE.onCreate(db);
            MessagesTable.INSTANCE.onCreate(db);
            SettingsTable.instance.onCreate(db);
            GroupsTable.instance.onCreate(db);
            ReceivedRequestsArchiveTable.INSTANCE.onCreate(db);
            RoomMemberTable.INSTANCE.onCreate(db);
            RoomMessageStatusTable.INSTANCE.onCreate(db);
            MessagePacketTable.INSTANCE.onCreate(db);

        }

    }

    /**
     * Each table has its own switch on oldVersion, so one old version can trigger a step in every
     * block. From 14, for example, it deletes empty password settings, moves friends out of
     * unnamed groups, creates room members, creates and fills message packets, migrates messages
     * and friends, and creates room message status. Every step catches RuntimeException so that a
     * failure leaves later blocks running.
     */
    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {

        // settings: drop empty passwords or store the fake password

        switch (oldVersion) {

            // Versions 2 to 11 match no case in any switch, so for them only the ensureTable calls
            // and the friends fallback act.
            case 1:
            case 12: case 13: case 14: case 15:

                try {

                    db.execSQL(
                            "delete from " + SettingsTable.instance.tableName + " " +
                            "where name='password' and value=''"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // For versions 16 to 28, the fake password from the preferences is copied into
            // settings; if it is null, nothing is inserted.
            case 16: case 17: case 18: case 19: case 20: case 21:

            case 22: case 23: case 24: case 25: case 26: case 27:
            case 28:

                try {

                    // read where ChatService keeps it: this may run while ChatService is built
                    String fakePassword = context.getSharedPreferences("PREF_PROPERTY",
                            Context.MODE_PRIVATE).getString("fakePassword", null);

                    if (fakePassword != null) {

                        // The value is bound as an argument, so a fake password containing quotes
                        // needs no escaping.
                        db.execSQL(
                                "insert into " + SettingsTable.instance.tableName + " " +
                                "(name,value) values (?,?)",
                                new Object[] {"fakePassword", fakePassword}
                        );

                    }

                } catch (RuntimeException ignore) { }

                break;

        }

        // groups

        switch (oldVersion) {

            case 1:

                try {

                    GroupsTable.instance.onCreate(db);

                } catch (RuntimeException ignore) { }

                break;

            case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20: case 21: case 22:

                try {

                    /*
                     * move friends of an unnamed group other than 1 into group 1,
                     * delete such groups and make sure group 1 exists
                     */

                    db.execSQL(
                            "update " + FriendsTable.instance.tableName + " set " +
                            FriendsTable.instance.columns[8] + "=1 where " +
                            FriendsTable.instance.columns[8] + "=" +
                            "(select _id from " + GroupsTable.instance.tableName + " " +
                            "where _id != 1 and " + GroupsTable.instance.columns[1] + "='')"
                    );

                    // Runs after the update above, so friends of the removed groups have already
                    // been moved to group 1.
                    db.execSQL(
                            "delete from " + GroupsTable.instance.tableName + " " +
                            "where _id != 1 and " + GroupsTable.instance.columns[1] + "=''"
                    );
                    // The other unnamed groups are gone by now, so this either creates group 1 or
                    // rewrites it with an empty name.
                    db.execSQL(
                            "insert or replace into " + GroupsTable.instance.tableName + " " +
                            "values (1, '')"
                    );

                } catch (RuntimeException ignore) { }

                break;

        }

        // Called for every old version, whether a case above ran, failed or was not matched.
        GroupsTable.instance.ensureTable(db);

        // received requests archive

        switch (oldVersion) {

            case 1:

                try {

                    ReceivedRequestsArchiveTable.INSTANCE.onCreate(db);

                } catch (RuntimeException ignore) { }

                break;

            case 12: case 13:

                try {

                    // remove entries whose friend no longer exists

                    db.execSQL(
                            "delete from " +
                            ReceivedRequestsArchiveTable.INSTANCE.tableName + " " +
                            "where not exists " +
                            "(select 1 from " + FriendsTable.instance.tableName + " " +
                            "where _id=" +
                            ReceivedRequestsArchiveTable.INSTANCE.tableName + "." +
                            ReceivedRequestsArchiveTable.INSTANCE.columns[1] + ")"
                    );

                } catch (RuntimeException ignore) { }

                break;

        }

        ReceivedRequestsArchiveTable.INSTANCE.ensureTable(db);

        // room members

        switch (oldVersion) {

            case 1: case 12: case 13: case 14:

                // Versions up to 14 create the room member table outright.
                try { RoomMemberTable.INSTANCE.onCreate(db); } catch (RuntimeException ignore) { }

                break;

            case 15: case 16: case 17: case 18:

                try { RoomMemberTable.INSTANCE.ensureTable(db); } catch (RuntimeException ignore) { }

                break;

        }

        RoomMemberTable.INSTANCE.ensureTable(db);

        // message packets, filled from the existing messages

        switch (oldVersion) {

            // This block runs before the messages block below, so it copies from the messages
            // table in its old layout. Only rows whose column 4 is 0 get a packet entry, taken
            // from the friend column, packetId and the message _id.
            case 1: case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20: case 21: case 22: case 23: case 24:
            case 25: case 26:

                try {

                    MessagePacketTable.INSTANCE.onCreate(db);

                    db.execSQL(
                            "insert into " + MessagePacketTable.INSTANCE.tableName + "(" +
                            "friendId, packetId, messageId" +
                            ") select " +
                            MessagesTable.INSTANCE.columns[1] + ", " +
                            "packetId, " +
                            "_id " +
                            "from " + MessagesTable.INSTANCE.tableName + " " +
                            "where " + MessagesTable.INSTANCE.columns[4] + "=0"
                    );

                } catch (RuntimeException ignore) { }

                break;

        }

        MessagePacketTable.INSTANCE.ensureTable(db);

        // messages

        switch (oldVersion) {

            // Messages are migrated before friends because the friends migrations below take
            // max(receivedTime) and max(myTime) from Messages. For versions up to 15, receivedTime
            // appears only once this step aliases time to it. The entries alias old columns to new
            // names, and "null roomOrder" fills a column the old rows lack.
            case 1: case 12:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "time receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedMessageId receivedId, " +
                            "ifnull(time, 0) myTime, " +
                            "null senderUserId, " +
                            "null roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // 13 and 14 keep the old myTime, with 0 for nulls, where 1 and 12 take myTime from
            // time.
            case 13: case 14:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "time receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedMessageId receivedId, " +
                            "ifnull(myTime, 0) myTime, " +
                            "null senderUserId, " +
                            "null roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // 15 differs from 13 and 14 only in keeping senderUserId.
            case 15:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "time receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedMessageId receivedId, " +
                            "ifnull(myTime, 0) myTime, " +
                            "senderUserId, " +
                            "null roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // From 16 the old rows already use receivedTime and receivedId, so only the myTime
            // nulls are turned into 0.
            case 16: case 17:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedId, " +
                            "ifnull(myTime, 0) myTime, " +
                            "senderUserId, " +
                            "null roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // Same list as 16 and 17; roomOrder is still filled with null.
            case 18: case 19: case 20: case 21: case 22:
            case 23: case 24: case 25:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedId, " +
                            "ifnull(myTime, 0) myTime, " +
                            "senderUserId, " +
                            "null roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // From 26 on, all ten columns are copied by name, without defaults.
            case 26: case 27:

                try {

                    MessagesTable.INSTANCE.migrate(db,
                            "_id, " +
                            "friendId, " +
                            "content, " +
                            "receivedTime, " +
                            "type, " +
                            "status, " +
                            "receivedId, " +
                            "myTime, " +
                            "senderUserId, " +
                            "roomOrder"
                    );

                } catch (RuntimeException ignore) { }

                break;

        }

        MessagesTable.INSTANCE.ensureTable(db);

        // friends

        switch (oldVersion) {

            // A positive old attentionR is raised by one, so 2 becomes 3; otherwise the old
            // request column is taken. attentionC is lowered by one, so 0 becomes -1, the column
            // default. Version 1 rows all go to group 1. Both time columns come from the friend's
            // newest migrated message, or 0 when there is none; the subqueries name the old rows
            // old_Friends.
            case 1:

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "case " +
                            "when attentionR > 0 " +
                            "then attentionR + 1 " +
                            "else request " +
                            "end attentionR, " +
                            "attentionC - 1 attentionC, " +
                            "lastSentMessageId, " +
                            "1 groupId, " +
                            "ifnull(" +
                            "(select max(receivedTime) from Messages " +
                            "where friendId=old_Friends._id" +
                            "), " +
                            "0" +
                            ") lastReceivedMessageTime, " +
                            "ifnull(" +
                            "(select max(myTime) from Messages " +
                            "where friendId=old_Friends._id" +
                            "), " +
                            "0" +
                            ") lastMessageTime, " +
                            "'' unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // Same as version 1 except that the existing groupId is kept.
            case 12: case 13: case 14: case 15:

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "case " +
                            "when attentionR > 0 " +
                            "then attentionR + 1 " +
                            "else request " +
                            "end attentionR, " +
                            "attentionC - 1 attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "ifnull(" +
                            "(select max(receivedTime) from Messages " +
                            "where friendId=old_Friends._id" +
                            "), " +
                            "0" +
                            ") lastReceivedMessageTime, " +
                            "ifnull(" +
                            "(select max(myTime) from Messages " +
                            "where friendId=old_Friends._id" +
                            "), " +
                            "0" +
                            ") lastMessageTime, " +
                            "'' unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;

            // Here lastReceivedMessageTime is kept from the old row, and only lastMessageTime is
            // derived from messages.
            case 16: case 17: case 18: case 19: case 20: case 21:
            case 22: case 23: {

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "case " +
                            "when attentionR > 0 " +
                            "then attentionR + 1 " +
                            "else request " +
                            "end attentionR, " +
                            "attentionC - 1 attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "lastReceivedMessageTime, " +
                            "ifnull(" +
                            "(select max(myTime) from Messages " +
                            "where friendId=old_Friends._id" +
                            "), " +
                            "0" +
                            ") lastMessageTime, " +
                            "'' unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;
            }

            // 24 already stores both times; only the draft column starts as ''.
            case 24: {

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "case " +
                            "when attentionR > 0 " +
                            "then attentionR + 1 " +
                            "else request " +
                            "end attentionR, " +
                            "attentionC - 1 attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "lastReceivedMessageTime, lastMessageTime, " +
                            "'' unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;
            }

            case 25: case 26: {

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "case " +
                            "when attentionR > 0 " +
                            "then attentionR + 1 " +
                            "else request " +
                            "end attentionR, " +
                            "attentionC - 1 attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "lastReceivedMessageTime, lastMessageTime, unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;
            }

            // From 27 the attention values are copied as they are, without the +1 and -1
            // adjustments.
            case 27: {

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "attentionR, attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "lastReceivedMessageTime, " +
                            "lastMessageTime, " +
                            "unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;
            }

            // Same copy as 27.
            case 28: {

                try {

                    FriendsTable.instance.migrate(db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "attentionR, attentionC, " +
                            "lastSentMessageId, " +
                            "groupId, " +
                            "lastReceivedMessageTime, " +
                            "lastMessageTime, " +
                            "unsentMessage"
                    );

                } catch (RuntimeException ignore) { }

                break;
            }

        }

        // fall back to a plain copy when the friends table still lacks columns
        if (!(FriendsTable.instance.hasExpectedColumns(db))) {

            try {

                // Keeps only the core columns and resets the rest to their column defaults. A
                // groupId that names no existing group becomes 1; for example, a friend in missing
                // group 7 lands in group 1.
                FriendsTable.instance.migrate(
                        db,
                        "_id, " +
                        "userId, " +
                        "aesKey, " +
                        "givenName, " +
                        "status, " +
                        "0 attentionR, " +
                        "-1 attentionC, " +
                        "0 lastSentMessageId, " +
                        "ifnull((select _id from " + GroupsTable.instance.tableName + " where _id = groupId), 1) groupId, " +
                        "0 lastReceivedMessageTime, " +
                        "0 lastMessageTime, " +
                        "'' unsentMessage"
                );

            } catch (RuntimeException e) {

                // old table without a groupId column

                try {

                    FriendsTable.instance.migrate(
                            db,
                            "_id, " +
                            "userId, " +
                            "aesKey, " +
                            "givenName, " +
                            "status, " +
                            "0 attentionR, " +
                            "-1 attentionC, " +
                            "0 lastSentMessageId, " +
                            "1 groupId, " +
                            "0 lastReceivedMessageTime, " +
                            "0 lastMessageTime, " +
                            "'' unsentMessage"
                    );

                } catch (RuntimeException ignore) {

                    // Reached only when both copies above throw.
                    FriendsTable.instance.ensureTable(db);

                }

            }

        }

        // room message status

        switch (oldVersion) {

            case 1: case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20:

                try {

                    RoomMessageStatusTable.INSTANCE.onCreate(db);

                } catch (RuntimeException ignore) { }

                break;

            case 21: case 22: case 23: case 24: case 25: case 26: case 27:

                try {

                    // Rows keep their ids and references, and every one gets status 2 whatever it
                    // held before.
                    RoomMessageStatusTable.INSTANCE.migrate(
                            db,
                            "_id, " +
                            "friendId, " +
                            "memberUserId, " +
                            "messageId, " +
                            "2 status"
                    );

                } catch (RuntimeException ignore) { }

                break;

        }

        RoomMessageStatusTable.INSTANCE.ensureTable(db);

    }

}
