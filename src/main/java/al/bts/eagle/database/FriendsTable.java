/*
 * Defines the Friends table as one shared instance with three parallel arrays of column names, SQL
 * types and Java types, aligned by index, and supplies the queries run on it. The cursor getters
 * read fixed indexes that match those arrays, and queryActive appends the group name at index 12.
 * Room rows live in the same table; they are recognised by an "r" userId prefix and found by owner
 * through an escaped LIKE. Bulk deletes and resets clear dependent message, request, archive and
 * room member rows before touching Friends.
 */
package al.bts.eagle.database;

import android.database.Cursor;

import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import app.eagle.SecureChannel;

public final class FriendsTable extends Table {

    public static final FriendsTable instance = new FriendsTable();

    private FriendsTable() {

        super("Friends",
                new String[] {
                        "_id",
                        "userId",
                        "aesKey",
                        "givenName",
                        "status",
                        "attentionR",
                        "attentionC",
                        "lastSentMessageId",
                        "groupId",
                        "lastReceivedMessageTime",
                        "lastMessageTime",
                        "unsentMessage"
                },
                new String[] {
                        "integer primary key autoincrement",
                        "char(16) unique not null",
                        "blob",
                        "text not null default ''",
                        "integer not null",
                        "integer not null default 0",
                        "integer not null default -1",
                        "integer not null default 0",
                        "integer not null default 1",
                        "integer not null default 0",
                        "integer not null default 0",
                        "text not null default ''"
                },
                new Class[] {
                        Long.class,
                        String.class,
                        byte[].class,
                        String.class,
                        Integer.class,
                        Integer.class,
                        Integer.class,
                        Long.class,
                        Long.class,
                        Long.class,
                        Long.class,
                        String.class
                }
        );

    }

    /**
     * The index leads with groupId, which the per-group queries below filter on.
     */
    @Override
    protected String[] extraSql () {

        return new String[] {
                "create index Friends_read_29 on Friends(" +
                columns[8] /* groupId */ + "," +
                columns[5] /* attentionR */ + "," +
                columns[6] /* attentionC */ + "," +
                columns[3] /* givenName */ + "," +
                columns[1] /* userId */ + ")"
        };

    }

    /**
     * A room row has a userId starting with "r" and ending in "-" plus the owner's id; for owner
     * "abc", "r17-abc" matches.
     */
    public Cursor queryRoomsByOwner(DatabaseHelper h, String ownerId) {

        // Backslash, underscore and percent in the owner id get a backslash so LIKE matches them
        // literally; for example "a_b" becomes "r%-a\_b". Results sort by name ignoring case, then
        // by userId.
        return h.openReadable().query(
                tableName, columns,
                columns[1] + " like ? escape '\\'",
                new String[] { "r%-" + ownerId.replaceAll("[\\\\_%]", "\\\\$0") },
                null, null,
                columns[3] /* givenName */ + " collate nocase," +
                        columns[1] /* userId */
        );

    }

    public Cursor queryByUserId(DatabaseHelper h, String userId) {

        return h.openReadable().query(
                tableName, columns,
                columns[1] /* userId */ + "=?",
                new String[] {userId},
                null, null, null
        );

    }

    public int countRoomsByOwner(DatabaseHelper h, String ownerId) {

        Cursor c = h.openReadable().rawQuery(
                "select count(*) from " + this.tableName + " " +
                "where " + columns[1] /* userId */ + " like ? escape '\\'",
                new String[]{ "r%-" + ownerId.replaceAll("[\\\\_%]", "\\\\$0") }
        );

        // count(*) always yields one row, so moving to it and reading column 0 needs no empty
        // check; the cursor is closed even if reading fails.
        try {

            c.moveToNext();
            return c.getInt(0);

        }
        finally { c.close(); }

    }

    public Cursor queryActive(DatabaseHelper h) {

        // A friend counts as active if it has a last message time, a positive attentionR or a
        // draft.
        String where = columns[10]/* lastMessageTime */ + "!=0 or " +
                       columns[5] /* attentionR */ + "> 0 or " +
                       columns[11]/* unsentMessage */ + "!=''";

        // The left join keeps friends whose groupId names no group, with a null group name. That
        // name lands at index 12, right after the twelve Friends columns, which is where
        // getGroupName reads. Rows sort by higher attentionR, then positive attentionC, then
        // drafts, then the newest message, then name ignoring case and userId.
        return h.openReadable().rawQuery(
                "select " +
                this.tableName + ".*," +
                GroupsTable.instance.tableName + "." +
                GroupsTable.instance.columns[1] +

                " from " + this.tableName +

                " left join " + GroupsTable.instance.tableName +
                " on (" +
                columns[8] + "=" +
                GroupsTable.instance.tableName + "." + GroupsTable.instance.columns[0] +
                ")" +

                " where " + where +

                " order by " +
                columns[5] /* attentionR */ + " desc, " +
                columns[6] /* attentionC */ + ">0 desc," +
                columns[11]/* unsentMessage */ + "!='' desc," +
                columns[10]/* lastMessageTime */ + " desc," +
                columns[3] + " collate nocase," + columns[1],
                null
        );

    }

    public Cursor queryByGroupId(DatabaseHelper h, long groupId) {

        return h.openReadable().query(
                tableName, columns,
                columns[8] /* groupId */ + "=" + groupId,
                null, null, null,
                columns[3] + " collate nocase," + columns[1]
        );

    }

    static String displayName(String userId, String name) {

        // A null or empty name gives "#" plus the userId, e.g. "#abc".
        return name == null || "".equals(name) ? "#" + userId : name;

    }

    public Cursor searchByGroupId(
            DatabaseHelper h, long groupId, String search, Pattern pattern) {

        // ?1 binds the one escaped pattern to both the name test and the userId test.
        Cursor friends = h.openReadable().query(
                tableName, columns,
                columns[8] /* groupId */ + "=" + groupId + " and (" +
                columns[3] /* givenName */ + " like ?1 escape '\\' or " +
                columns[1] /* userId */ + " like ?1 escape '\\')",
                new String[] { "%" + escapeLike(search) + "%" },
                null, null,
                columns[3] + " collate nocase," + columns[1]
        );

        // The SQL result is passed on with the raw search, the pattern and column 3 (givenName)
        // for filterCursor to narrow.
        return filterCursor(search, pattern, 3, friends);

    }

    public Cursor queryByGroupOrdered(DatabaseHelper h, long groupId) {

        return h.openReadable().query(
                tableName, columns,
                columns[8] /* groupId */ + "=" + groupId,
                null, null, null,
                columns[5] /* attentionR */ + " desc, " +
                columns[6] /* attentionC */ + ">0 desc," +
                columns[3] + " collate nocase," + columns[1]
        );

    }

    /**
     * Each matching room is removed through FriendRow.deleteWithDependents, so its dependent rows
     * go too; one row object is reused for every id.
     */
    public void deleteRoomsByOwner(DatabaseHelper h, String ownerId) {

        Cursor c = queryRoomsByOwner(h, ownerId);

        for (FriendRow row = new FriendRow(this); c.moveToNext();) {

            row.setId(this.readId(c));
            row.deleteWithDependents(h);

        }

        c.close();

    }

    /**
     * Applies to every friend at once: incoming messages are expired and unsent ones deleted
     * first, then the received time and attentionC are reset. withChats also clears
     * lastMessageTime and the draft, as FriendRow.reset does for one friend with resetAll.
     */
    public void clearAttention(DatabaseHelper h, boolean withChats) {

        MessagesTable.INSTANCE.expireIncoming(h);
        MessagesTable.INSTANCE.deleteUnsent(h);

        h.openWritable()
         .execSQL("update " + tableName + " set " +
                  columns[9] + "=0," +
                  columns[6] + "=-1" +
                  (withChats ? "," + columns[10] + "=0," + columns[11] + "=''" : ""));

    }

    /**
     * Moves the friends of the given group into group 1, the unnamed group that
     * GroupsTable.onCreate inserts; the id is bound as a string argument.
     */
    public void resetGroupId(DatabaseHelper h, long fromGroupId) {

        h.openWritable()
         .execSQL("update " + tableName + " set " + columns[8] + "=1 " +
                  "where " + columns[8] + "=?", new String[]{String.valueOf(fromGroupId)});

    }

    /**
     * Dependent tables are emptied before the friends themselves.
     */
    @Override
    public void deleteAll(DatabaseHelper h) {

        RoomMemberTable.INSTANCE.deleteAll(h);
        MessagesTable.INSTANCE.deleteAll(h);
        SentRequestsTable.INSTANCE.deleteAll(h);
        ReceivedRequestsTable.INSTANCE.deleteAll(h);
        ReceivedRequestsArchiveTable.INSTANCE.deleteAll(h);
        super.deleteAll(h);

    }

    public String getUserId (Cursor c) {

        return c.getString(1);

    }

    public byte[] getAesKeyBlob (Cursor c) { return c.getBlob(2); }

    /**
     * Unlike FriendRow.getSecretKey, this builds a new key on every call.
     */
    public SecretKey getAesKey (Cursor c) {

        return SecureChannel.toAesKey(getAesKeyBlob(c));

    }

    public String getGivenName(Cursor c) {

        return c.getString(3);

    }

    /**
     * Rooms are told apart from friends only by the "r" prefix of the userId.
     */
    public boolean isRoom(Cursor c) {

        return this.getUserId(c).startsWith("r");

    }

    public int getStatus(Cursor c) {

        return c.getInt(4);

    }

    public int getAttentionR(Cursor c) { return c.getInt(5); }

    public int getAttentionC(Cursor c) { return c.getInt(6); }

    /**
     * Index 12 exists only in cursors from queryActive, which appends the group name after the
     * Friends columns.
     */
    public String getGroupName(Cursor c) {

        return c.getString(12);

    }

    public String getDisplayName(Cursor cursor) {

        return displayName(getUserId(cursor), getGivenName(cursor));

    }

}
