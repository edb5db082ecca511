/*
 * Keeps room membership rows, one per member user id under a room's friendId, along with queries
 * that list members next to a Friends column. Deletes go through RoomMessageStatusTable first, so
 * per-member status rows do not outlive the membership. The joined queries append columns after
 * the four RoomMember columns, and getMemberName reads them by position.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class RoomMemberTable extends RowTable
{
	private RoomMemberTable()
	{
		super("RoomMember", new String[]{"_id", "friendId", "memberUserId", "status"},
				new String[]{"integer primary key", "integer not null", "char(16) not null", "integer not null"},
				new Class<?>[]{Long.class, Long.class, String.class, Integer.class});
	}
	
	public static final RoomMemberTable INSTANCE = new RoomMemberTable();
	
	/**
	 * Clears every status row before the members.
	 */
	@Override public void deleteAll(DatabaseHelper helper)
	{
		RoomMessageStatusTable.INSTANCE.deleteAll(helper);
		super.deleteAll(helper);
	}
	
	/**
	 * Removes the room's status rows by the same id before its members.
	 */
	@Override public void deleteByColumn(DatabaseHelper helper, long friendId)
	{
		RoomMessageStatusTable.INSTANCE.deleteByColumn(helper, friendId);
		super.deleteByColumn(helper, friendId);
	}
	
	/**
	 * Position 4 is column 3 of the Friends row whose column 1 equals memberUserId, or null when
	 * none matches. Rows are ordered by that value, then by memberUserId, and SQLite sorts nulls
	 * first.
	 */
	public Cursor queryByFriendOrdered(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId;
		String query = "select "+tableName+".*,"+FriendsTable.instance.tableName+"."+FriendsTable.instance.columns[3]+" from "+tableName+
				" left join "+FriendsTable.instance.tableName+" on ("+columns[2]+"="+FriendsTable.instance.columns[1]+") where "+whereClause+
				" order by "+FriendsTable.instance.columns[3]+","+columns[2];
		return helper.openReadable().rawQuery(query, null);
	}
	
	/**
	 * Same as queryByFriendOrdered, plus position 5: this member's RoomMessageStatus status for
	 * messageId, or 0 when the member has none. Column names are qualified because RoomMember and
	 * RoomMessageStatus share friendId, memberUserId and status.
	 */
	public Cursor queryRoomMembers(DatabaseHelper helper, long friendId, long messageId)
	{
		String whereClause = tableName+"."+columns[1]+"="+friendId;
		String query = "select "+tableName+".*,"+FriendsTable.instance.tableName+"."+FriendsTable.instance.columns[3]+",ifnull("+
				RoomMessageStatusTable.INSTANCE.tableName+"."+RoomMessageStatusTable.INSTANCE.columns[4]+",0) from "+tableName
				+" left join "+FriendsTable.instance.tableName+" on ("+tableName+"."+columns[2]+"="+FriendsTable.instance.columns[1]+")"
				+" left join "+RoomMessageStatusTable.INSTANCE.tableName+" on ("+tableName+"."+columns[2]+"="+RoomMessageStatusTable.INSTANCE.tableName+
				"."+RoomMessageStatusTable.INSTANCE.columns[2]+" and "+RoomMessageStatusTable.INSTANCE.columns[3]+"="+messageId+")"
				+"where "+whereClause+" order by "+FriendsTable.instance.columns[3]+","+tableName+"."+columns[2];
		return helper.openReadable().rawQuery(query, null);
	}
	
	public Cursor queryByMember(DatabaseHelper helper, long friendId, String memberUserId)
	{
		String[] selectionArgs = {memberUserId};
		String whereClause = columns[1]+"="+friendId+" and "+columns[2]+"=?";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Removes the user from every room, along with all of the user's status rows, not just those
	 * of one room.
	 */
	public void deleteByMember(DatabaseHelper helper, String memberUserId)
	{
		String[] selectionArgs = {memberUserId};
		String whereClause = columns[2]+"=?";
		RoomMessageStatusTable.INSTANCE.deleteByUser(helper, memberUserId);
		helper.openWritable().delete(tableName, whereClause, selectionArgs);
	}
	
	/**
	 * count(*) always returns one row, so the result of moveToNext is not checked.
	 */
	public int countByFriend(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId;
		Cursor cursor = helper.openReadable().rawQuery("select count(*) from "+tableName+" where "+whereClause, null);
		cursor.moveToNext();
		int result = cursor.getInt(0);
		cursor.close();
		return result;
	}
	
	/**
	 * Finds the room's _id by matching roomUserId against Friends column 1. If no friend matches,
	 * the subquery yields null and no member row is returned.
	 */
	public Cursor queryByFriendAndUser(DatabaseHelper helper, String roomUserId, String memberUserId)
	{
		String[] selectionArgs = {roomUserId, memberUserId};
		String whereClause = columns[1]+"=(select "+FriendsTable.instance.columns[0]+" from "+FriendsTable.instance.tableName+" where "+
				FriendsTable.instance.columns[1]+"=?) and "+columns[2]+"=?";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	public String getMemberUserId(Cursor cursor)
	{
		return cursor.getString(2);
	}
	
	public int getStatus(Cursor cursor)
	{
		return cursor.getInt(3);
	}

	/**
	 * Position 4 exists only in cursors from queryByFriendOrdered and queryRoomMembers, where it
	 * holds the Friends column 3 value.
	 */
	public String getMemberName(Cursor cursor)
	{
		return cursor.getString(4);
	}
}
