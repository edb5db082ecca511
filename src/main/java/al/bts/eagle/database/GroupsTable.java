/*
 * Defines the Groups table, holding an id and a unique name, and the queries that list and search
 * groups. Creating the table also inserts group 1 with an empty name, which Friends rows default
 * to and which FriendsTable.resetGroupId moves friends into. The list and search queries can add a
 * flag column telling whether any friend in the group needs attention, and the search also adds
 * matching friend names. Later column positions therefore depend on which variant ran.
 */
package al.bts.eagle.database;

import android.database.Cursor;

import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

public final class GroupsTable extends Table {

    public static final GroupsTable instance = new GroupsTable();

    private GroupsTable() {

        super(
                "Groups",
                new String[] {
                        "_id",
                        "name"
                },
                new String[] {
                        "integer primary key",
                        "char(32) unique not null"
                },
                new Class[] {
                        Long.class,
                        String.class
                }
        );

    }

    @Override
    public Cursor queryAll(DatabaseHelper h) {

        // Sorted by name ignoring case, so group 1 with its empty name comes first.
        return h.openReadable().query(
                this.tableName, this.columns,
                null, // selection
                null, // selectionArgs
                null, // groupBy
                null, // having
                columns[1] + " collate nocase"
        );

    }

    public Cursor queryByName(DatabaseHelper h, String name) {

        return h.openReadable().query(
                this.tableName, this.columns,
                this.columns[1] + "=?", // selection
                new String[] { name }, // selectionArgs
                null, // groupBy
                null, // having
                null // orderBy
        );

    }

    /**
     * With flagFriends, column 2 is 1 if any friend in the group has attentionR or attentionC above
     * 0, otherwise 0; getFlag reads that column.
     */
    public Cursor queryWithFriendFlag(DatabaseHelper h, boolean flagFriends) {

        if (flagFriends) {

            // limit 1 stops at the first flagged friend, and ifnull turns the case with no such
            // friend into 0.
            return h.openReadable().rawQuery(
                    "select *, " +

                    "ifnull(" + "(" +
                    "select 1 from " + FriendsTable.instance.tableName + " " +
                    "where " + FriendsTable.instance.columns[8] /* groupId */ +
                    " = " + this.tableName + "." + columns[0] +
                    " and " +
                    "(" +
                    FriendsTable.instance.columns[5] /* attentionR */ + ">0 or " +
                    FriendsTable.instance.columns[6] /* attentionC */ + ">0) " +
                    "limit 1" + "),0) " +

                    "from " + this.tableName +
                    " order by " + columns[1] + " collate nocase",
                    null
            );

        }

        return queryAll(h);

    }

    public Cursor searchGroups(
            DatabaseHelper h, boolean flagFriends, String search, Pattern pattern) {

        // One escaped pattern, bound as ?1, serves every LIKE in both variants.
        String[] args = new String[] { "%" + escapeLike(search) + "%" };

        Cursor c;

        if (flagFriends) {

            // friendsNames joins the names of the group's friends whose name or userId matches.
            // Groups with no match get null and are dropped by the where clause, so a group is
            // found through its friends only, not through its own name.
            c = h.openReadable().rawQuery(
                    "select *, " +

                    "ifnull(" + "(" +
                    "select 1 from " + FriendsTable.instance.tableName + " " +
                    "where " + FriendsTable.instance.columns[8] /* groupId */ +
                    " = " + this.tableName + "." + columns[0] +
                    " and " +
                    "(" +
                    FriendsTable.instance.columns[5] /* attentionR */ + ">0 or " +
                    FriendsTable.instance.columns[6] /* attentionC */ + ">0) " +
                    "limit 1" +
                    "),0)," +

                    "(" +
                    "select group_concat(" + FriendsTable.instance.columns[3] + ") " +
                    "from " + FriendsTable.instance.tableName + " " +
                    "where " + FriendsTable.instance.columns[8] /* groupId */ + "=" +
                    this.tableName + "." + columns[0] + " and " +
                    "(" +
                    FriendsTable.instance.columns[3] + " like ?1 escape '\\' or " +
                    FriendsTable.instance.columns[1] + " like ?1 escape '\\'" +
                    ")" +
                    ") friendsNames" +

                    " from " + this.tableName +

                    " where friendsNames is not null" +
                    " order by " + columns[1] + " collate nocase", args
            );

            // friendsNames follows the two group columns and the flag, so it sits at index 3,
            // which is columns.length + 1.
            return filterCursor(search, pattern, columns.length + 1, c);

        }

        c = h.openReadable().rawQuery(
                "select *," +
                "(" +
                "select group_concat(" + FriendsTable.instance.columns[3] + ") " +
                "from " + FriendsTable.instance.tableName + " " +
                "where " + FriendsTable.instance.columns[8] /* groupId */ + "=" +
                this.tableName + "." + columns[0] + " and " +
                "(" +
                FriendsTable.instance.columns[3] + " like ?1 escape '\\' or " +
                FriendsTable.instance.columns[1] + " like ?1 escape '\\'" +
                ")" +
                ") friendsNames" +

                " from " + this.tableName +
                " where friendsNames is not null" +
                " order by " + columns[1] + " collate nocase",
                args
        );

        // Without the flag, friendsNames sits at index 2, equal to columns.length.
        return filterCursor(search, pattern, columns.length,  c);

    }

    /**
     * Column 2 holds the flag only in cursors from the flagFriends variants; queryAll has no such
     * column, and the plain search puts friendsNames there.
     */
    public int getFlag(Cursor c) {

        return c.getInt(2);

    }

    public String getName(Cursor c) {

        return c.getString(1);

    }

    @Override
    void onCreate(SQLiteDatabase database) {

        super.onCreate(database);

        // Group 1 with an empty name is the default group, matching the Friends groupId default of
        // 1.
        database.execSQL(
                "insert into " + GroupsTable.instance.tableName + " " +
                "values (1, '')"
        );

    }

}
