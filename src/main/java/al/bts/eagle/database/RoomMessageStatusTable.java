/*
 * Holds a status per room member per message, keyed by friendId, memberUserId and messageId. It
 * provides the deletes other tables call when a message, member or room is removed. deleteOrphans
 * clears rows whose message was deleted without them.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class RoomMessageStatusTable extends RowTable
{
	private RoomMessageStatusTable()
	{
		super("RoomMessageStatus", new String[]{"_id", "friendId", "memberUserId", "messageId", "status"},
				new String[]{"integer primary key", "integer not null", "char(16) not null", "integer not null",
				"integer not null"},
				new Class<?>[]{Long.class, Long.class, String.class, Long.class, Integer.class});
	}
	
	public static final RoomMessageStatusTable INSTANCE = new RoomMessageStatusTable(); 
	
	/**
	 * The messageId index serves deleteByMessage, the orphan join and the per-message count in
	 * MessagesTable; the friendId index serves deletes by room.
	 */
	@Override protected String[] extraSql()
	{
		return new String[]{
				"create index RoomMessageStatus_message_29 on RoomMessageStatus(messageId)",
				"create index RoomMessageStatus_friend_29 on RoomMessageStatus(friendId)"
			};
	}
	
	/**
	 * Same orphan rule as MessagePacketTable: a row is deleted when the left join finds no
	 * Messages row with its messageId.
	 */
	public void deleteOrphans(DatabaseHelper helper)
	{
		String whereClause = columns[0]+" in (select "+tableName+"."+columns[0]+" from "+tableName+" left join "+MessagesTable.INSTANCE.tableName+
				" on("+MessagesTable.INSTANCE.tableName+"."+MessagesTable.INSTANCE.columns[0]+"="+columns[3]+") where "+
				MessagesTable.INSTANCE.tableName+"."+MessagesTable.INSTANCE.columns[0]+" is null)";
		helper.openWritable().delete(tableName, whereClause, null);
	}
	
	/**
	 * Called from RoomMemberRow.delete; it removes one member's rows in one room only.
	 */
	public void deleteByFriendAndUser(DatabaseHelper helper, long friendId, String memberUserId)
	{
		String[] selectionArgs = {memberUserId};
		String whereClause = columns[1]+"="+friendId+" and "+columns[2]+"=?";
		helper.openWritable().delete(tableName, whereClause, selectionArgs);
	}
	

	public void deleteByMessage(DatabaseHelper helper, long messageId)
	{
		String whereClause = columns[3]+"="+messageId;
		helper.openWritable().delete(tableName, whereClause, null);
	}
	
	public Cursor queryByMessageAndUser(DatabaseHelper helper, long messageId, String memberUserId)
	{
		String[] selectionArgs = {memberUserId};
		String whereClause = columns[3]+"="+messageId+" and "+columns[2]+"=?";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Removes the user's rows in every room, matching what RoomMemberTable.deleteByMember does for
	 * membership.
	 */
	public void deleteByUser(DatabaseHelper helper, String memberUserId)
	{
		String[] selectionArgs = {memberUserId};
		String whereClause = columns[2]+"=?";
		helper.openWritable().delete(tableName, whereClause, selectionArgs);
	}
}
