/*
 * Stores messages in the Messages table and runs the queries and bulk updates over them. It keeps
 * the MessagePacket and RoomMessageStatus link tables, which refer to messages by messageId, in
 * step: each delete path clears link rows along with the messages, and cleanOld removes link rows
 * left without a message. Most queries filter on the type column (0 or 1) and on status. The
 * expire methods move type 1 rows to status 4 with null content, and the list queries skip status
 * 4 and above. Cursor getters read fixed positions that follow the constructor's column order.
 */
package al.bts.eagle.database;

import android.content.ContentValues;
import android.database.Cursor;

public final class MessagesTable extends RowTable
{
	private MessagesTable()
	{
		super("Messages",
				new String[]{"_id", "friendId", "content", "receivedTime", "type", "status", "receivedId", "myTime",
				"senderUserId", "roomOrder"},
				new String[]{"integer primary key autoincrement", "integer not null", "text", "integer",
				"integer not null", "integer not null default 0", "integer", "integer not null", "char(16)", "integer"},
				new Class<?>[]{Long.class, Long.class, String.class, Long.class, Integer.class, Integer.class, Long.class,
				Long.class, String.class, Long.class});
	}
	
	public static final MessagesTable INSTANCE = new MessagesTable();
	
	/**
	 * The indexes back the filters used here: friendId, roomOrder, receivedTime and _id for the
	 * ordered lists; friendId, type and status for the status queries; and myTime for cleanOld's
	 * age test.
	 */
	@Override protected String[] extraSql()
	{
		return new String[]{
			"create index Messages_order_29 on Messages(friendId,roomOrder,receivedTime,_id)",
			"create index Messages_read_29 on Messages(friendId,type,status)",
			"create index Messages_myTime_29 on Messages(myTime)"
		};
	}
	
	/**
	 * Clears both link tables before the messages, so no link row is left pointing at a deleted
	 * message.
	 */
	@Override public void deleteAll(DatabaseHelper helper)
	{
		MessagePacketTable.INSTANCE.deleteAll(helper);
		RoomMessageStatusTable.INSTANCE.deleteAll(helper);
		super.deleteAll(helper);
	}
	
	/**
	 * Lists a friend's messages with status below 4, so rows moved to status 4 by the expire
	 * methods drop out. Rows are ordered by receivedTime, with _id breaking ties.
	 */
	@Override public Cursor queryByColumn(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[5]+"<4";
		return helper.openReadable().query(tableName, columns, whereClause, null, null, null, columns[3]+","+columns[0]);
	}
	
	/**
	 * Returns at most one row: the friend's type 0 message with the largest _id still below the
	 * given id. The cursor is empty when there is none.
	 */
	public Cursor queryLatestBefore(DatabaseHelper helper, long friendId, long id)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[0]+"<"+id+" and "+columns[4]+"=0";
		return helper.openReadable().query(tableName, columns, whereClause, null, null, null, columns[0]+" desc", "1");
	}
	
	/**
	 * Link rows for the friend go first, through deleteByColumn on both link tables, then the
	 * messages themselves.
	 */
	@Override public void deleteByColumn(DatabaseHelper helper, long friendId)
	{
		MessagePacketTable.INSTANCE.deleteByColumn(helper, friendId);
		RoomMessageStatusTable.INSTANCE.deleteByColumn(helper, friendId);
		super.deleteByColumn(helper, friendId);
	}
	
	/**
	 * Matches a friend's type 1 rows on the exact pair of receivedId and receivedTime. Every match
	 * is returned, so more than one row means more than one stored message with that pair.
	 */
	public Cursor queryPending(DatabaseHelper helper, long friendId, long receivedId, long receivedTime)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[6]+"="+receivedId+" and "+columns[3]+"="+receivedTime+
				" and "+columns[4]+"=1";
		return helper.openReadable().query(tableName, columns, whereClause, null, null, null, null);
	}
	
	/**
	 * Same match as queryPending, with senderUserId added. The sender is bound as a ? argument,
	 * while the numbers are written into the clause.
	 */
	public Cursor queryPendingBySender(DatabaseHelper helper, long friendId, long receivedId, long receivedTime, String senderUserId)
	{
		String[] selectionArgs = {senderUserId};
		String whereClause = columns[8]+"=? and "+columns[1]+"="+friendId+" and "+columns[6]+"="+receivedId+" and "+
				columns[3]+"="+receivedTime+" and "+columns[4]+"=1";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Finds messages of any friend that are linked through MessagePacket to the given packetId and
	 * have type 0 and status 0. The exists subquery matches MessagePacket.messageId to the outer
	 * _id, so a message linked to the packet more than once is still returned once.
	 */
	public Cursor queryUnsentByPacket(DatabaseHelper helper, String packetId)
	{
		String[] selectionArgs = {packetId};
		String whereClause = "exists(select 1 from "+MessagePacketTable.INSTANCE.tableName+" where "+MessagePacketTable.INSTANCE.columns[3]+
				"="+tableName+"."+columns[0]+" and "+MessagePacketTable.INSTANCE.columns[2]+"=? limit 1) and "+columns[4]+"=0 and "+
				columns[5]+"=0";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Same packet match as queryUnsentByPacket, but limited to one friend and widened to status 0
	 * or 1.
	 */
	public Cursor queryByPacketAndFriend(DatabaseHelper helper, String packetId, long friendId)
	{
		String[] selectionArgs = {packetId};
		String whereClause = "exists(select 1 from "+MessagePacketTable.INSTANCE.tableName+" where "+MessagePacketTable.INSTANCE.columns[3]+
				"="+tableName+"."+columns[0]+" and "+MessagePacketTable.INSTANCE.columns[2]+"=? limit 1) and "+columns[1]+"="+friendId+
				" and "+columns[4]+"=0 and "+columns[5]+" between 0 and 1";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Same packet match again, widened to status 0 through 2. Between is inclusive at both ends.
	 */
	public Cursor queryPacketRange(DatabaseHelper helper, String packetId, long friendId)
	{
		String[] selectionArgs = {packetId};
		String whereClause = "exists(select 1 from "+MessagePacketTable.INSTANCE.tableName+" where "+MessagePacketTable.INSTANCE.columns[3]+
				"="+tableName+"."+columns[0]+" and "+MessagePacketTable.INSTANCE.columns[2]+"=? limit 1) and "+columns[1]+"="+friendId+
				" and "+columns[4]+"=0 and "+columns[5]+" between 0 and 2";
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
	/**
	 * Takes the smallest roomOrder among this room's messages from senderUserId received after
	 * receivedTime. When no row qualifies, or all matches have a null roomOrder, min is null and
	 * ifnull turns it into -1; the room's last received message time is then returned instead.
	 * Example: matches with roomOrder 50 and 42 give 42, and no matches give
	 * getLastReceivedMessageTime().
	 */
	public long findMinRoomOrder(DatabaseHelper helper, FriendRow roomFriend, String senderUserId, long receivedTime)
	{
		String[] selectionArgs = {senderUserId};
		String whereClause = columns[1]+"="+roomFriend.getId()+" and "+columns[8]+"=? and "+columns[3]+">"+receivedTime;
		Cursor queryResult = helper.openReadable().rawQuery("select ifnull(min("+columns[9]+"), -1) from "+tableName+" where "+whereClause, selectionArgs);
		try
		{
			// An aggregate query always yields exactly one row, so the result of moveToNext is not
			// checked.
			queryResult.moveToNext();
			long result = queryResult.getLong(0);
			return result == -1 ? roomFriend.getLastReceivedMessageTime() : result;
		}
		finally
		{
			// Runs on both the return path and any exception, so the cursor is always closed.
			queryResult.close();
		}
	}
	
	/**
	 * Positions 0 to 9 are the Messages columns. Position 10 is column 3 of the Friends row whose
	 * column 1 equals senderUserId, or null when none matches, through the left join. Position 11
	 * counts this message's RoomMessageStatus rows with status 2. Rows are ordered by roomOrder,
	 * then receivedTime, then _id, matching the Messages_order index.
	 */
	public Cursor queryWithDetails(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId+" and "+tableName+"."+columns[5]+"<4";
		String query = "select "+tableName+".*,"+FriendsTable.instance.tableName+"."+FriendsTable.instance.columns[3]+", (select count(*) from "+
				RoomMessageStatusTable.INSTANCE.tableName+" where "+RoomMessageStatusTable.INSTANCE.columns[3]+"="+tableName+"."+columns[0]+
				" and "+RoomMessageStatusTable.INSTANCE.columns[4]+"=2) from "+tableName+" left join "+FriendsTable.instance.tableName+
				" on ("+columns[8]+"="+FriendsTable.instance.columns[1]+") where "+whereClause+" order by "+columns[9]+","+columns[3]+","+columns[0];
		return helper.openReadable().rawQuery(query, null);
	}
	
	public void cleanOld(DatabaseHelper helper)
	{
		long now = System.currentTimeMillis();
		// 259200000 ms is three days
		String whereClause = "(("+columns[4]+"=0 or "+columns[5]+"!=0) and "+now+" - "+columns[7]+">= 259200000) or("+
				now+" - "+columns[7]+">= 259200000)";
		helper.openWritable().delete(tableName, whereClause, null);
		// Orphan cleanup must follow the delete above, because it finds link rows by the absence
		// of their message.
		MessagePacketTable.INSTANCE.deleteOrphans(helper);
		RoomMessageStatusTable.INSTANCE.deleteOrphans(helper);
		//Update the friends
		String messageWhereClause = columns[1]+"="+FriendsTable.instance.tableName+"."+FriendsTable.instance.columns[0]+" and "+columns[4]+
				"=1 and "+columns[5]+"<4 and ("+columns[2]+" is not null or "+columns[5]+"=0)";
		// Counts only the friend's type 1 messages below status 4 that have content or are at
		// status 0. If the lowest status is 0, the value is the number of status 0 messages. If it
		// is 1, the value is -1 when Friends column 1 starts with 'r' and 0 otherwise. In every
		// other case, including no matching messages (min is null), the value is -1. Example:
		// statuses 0, 0, 2 give 2.
		helper.openWritable().execSQL("update "+FriendsTable.instance.tableName+" set "+FriendsTable.instance.columns[6]+"=(select case min("+columns[5]+
				") when 0 then sum(case when "+columns[5]+"=0 then 1 else 0 end) when 1 then case when "+FriendsTable.instance.columns[1]+
				" like 'r%' then -1 else 0 end else -1 end from "+tableName+" where "+messageWhereClause+")");
	}
	
	/**
	 * Moves the friend's type 1 messages that have content from status 1 to status 2.
	 */
	public void markRead(DatabaseHelper helper, FriendRow friendRow)
	{
		String whereClause = columns[1]+"="+friendRow.getId()+" and "+columns[4]+"=1 and "+columns[5]+"=1 and "+columns[2]+" is not null";
		ContentValues values = new ContentValues();
		values.put(columns[5], 2);
		helper.openWritable().update(tableName, values, whereClause, null);
		// The counter is changed only when it is 0; a positive count or -1 is left unchanged.
		if(friendRow.getAttentionC() == 0)
		{
			friendRow.setAttentionC(-1);
			friendRow.save(helper);
		}
	}
	
	/**
	 * Selects exactly the rows markRead updates, so a caller can read them before they move to
	 * status 2.
	 */
	public Cursor queryAcceptable(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[4]+"=1 and "+columns[5]+"=1 and "+columns[2]+" is not null";
		return helper.openReadable().query(tableName, columns, whereClause, null, null, null, null);
	}
	
	public Cursor queryStatusCounts(DatabaseHelper helper, FriendRow friendRow)
	{
		String whereClause = columns[1]+"="+friendRow.getId()+" and "+columns[4]+"=1 and "+columns[5]+"<4 and ("+columns[2]+
				" is not null or "+columns[5]+"=0)";
		// Groups the same message set cleanOld counts by status, in ascending order, and keeps at
		// most the two lowest statuses as (status, count) rows. Example: statuses 0, 0, 1, 2 give
		// (0, 2) and (1, 1).
		return helper.openReadable().rawQuery("select "+columns[5]+", count(*) from "+tableName+" where "+whereClause+" group by 1 order by 1 limit 2", null);
	}
	
	/**
	 * Moves the friend's type 1 rows below status 4 to status 4 and clears their content. The
	 * queries filtering on status below 4 or on non-null content then no longer return them.
	 */
	public void expireIncomingByFriend(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[4]+"=1 and "+columns[5]+"<4";
		ContentValues values = new ContentValues();
		values.put(columns[5], 4);
		values.putNull(columns[2]);
		helper.openWritable().update(tableName, values, whereClause, null);
	}
	
	/**
	 * Same change as expireIncomingByFriend, applied to every friend at once.
	 */
	public void expireIncoming(DatabaseHelper helper)
	{
		String whereClause = columns[4]+"=1 and "+columns[5]+"<4";
		ContentValues values = new ContentValues();
		values.put(columns[5], 4);
		values.putNull(columns[2]);
		helper.openWritable().update(tableName, values, whereClause, null);
	}
	
	/**
	 * Link rows are cleared by passing the friend's id to deleteByColumn on both link tables.
	 * After that, that friend's type 0 messages are deleted.
	 */
	public void deleteUnsentByFriend(DatabaseHelper helper, long friendId)
	{
		String whereClause = columns[1]+"="+friendId+" and "+columns[4]+"=0";
		MessagePacketTable.INSTANCE.deleteByColumn(helper, friendId);
		RoomMessageStatusTable.INSTANCE.deleteByColumn(helper, friendId);
		helper.openWritable().delete(tableName, whereClause, null);
	}
	
	/**
	 * Empties both link tables completely, then deletes the type 0 messages of all friends.
	 */
	public void deleteUnsent(DatabaseHelper helper)
	{
		String whereClause = columns[4]+"=0";
		MessagePacketTable.INSTANCE.deleteAll(helper);
		RoomMessageStatusTable.INSTANCE.deleteAll(helper);
		helper.openWritable().delete(tableName, whereClause, null);
	}
	
	/**
	 * These getters read positions from the constructor's column order. They need a cursor whose
	 * first columns are the full Messages row, as the column-list queries and queryWithDetails
	 * return.
	 */
	public long getReceivedId(Cursor cursor)
	{
		return cursor.getLong(6);
	}
	
	public String getContent(Cursor cursor)
	{
		return cursor.getString(2);
	}
	
	public long getReceivedTime(Cursor cursor)
	{
		return cursor.getLong(3);
	}
	
	/**
	 * Falls back to '#' plus the sender's user id when the joined name is null or empty. Example:
	 * with no Friends match and sender 'abc', the result is '#abc'.
	 */
	public String getDisplayName(Cursor cursor)
	{
		String senderName = getSenderName(cursor);
		return senderName == null || "".equals(senderName) ? "#"+getSenderUserId(cursor) : senderName;
	}
	
	public int getType(Cursor cursor)
	{
		return cursor.getInt(4);
	}
	
	public String getSenderUserId(Cursor cursor)
	{
		return cursor.getString(8);
	}
	
	public long getMyTime(Cursor cursor)
	{
		return cursor.getLong(7);
	}
	
	public int getStatus(Cursor cursor)
	{
		return cursor.getInt(5);
	}
	
	/**
	 * Position 10 exists only in a queryWithDetails cursor.
	 */
	public String getSenderName(Cursor cursor)
	{
		return cursor.getString(10);
	}
	
	/**
	 * Position 11 exists only in a queryWithDetails cursor: the count of status 2
	 * RoomMessageStatus rows for the message.
	 */
	public int getRoomCount(Cursor cursor)
	{
		return cursor.getInt(11);
	}
}
