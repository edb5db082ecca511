/*
 * Holds links from a packetId to a message, along with the friend's id, so MessagesTable can find
 * messages by packet. Rows are removed by message, by friend, or as orphans once their message is
 * gone.
 */
package al.bts.eagle.database;

public final class MessagePacketTable extends RowTable
{
	private MessagePacketTable()
	{
		super("MessagePacket", new String[]{"_id", "friendId", "packetId", "messageId"},
				new String[]{"integer primary key", "integer not null", "char(32) not null", "integer not null"},
				new Class<?>[]{Long.class, Long.class, String.class, Long.class});
	}
	
	public static final MessagePacketTable INSTANCE = new MessagePacketTable();
	
	/**
	 * The friendId index serves deletes by friend. The (messageId, packetId) index serves
	 * deleteByMessage, the orphan join, and the exists lookups in MessagesTable, which filter on
	 * both columns.
	 */
	@Override protected String[] extraSql()
	{
		return new String[]{
			"create index MessagePacket_friend_29 on MessagePacket(friendId)",
			"create index MessagePacket_message_29 on MessagePacket(messageId, packetId)"
		};
	}

	/**
	 * Deletes rows whose messageId has no Messages row: for those rows the left join leaves the
	 * Messages _id null.
	 */
	public void deleteOrphans(DatabaseHelper helper)
	{
		String whereClause = columns[0]+" in (select "+tableName+"."+columns[0]+" from "+tableName+" left join "+MessagesTable.INSTANCE.tableName+
				" on("+MessagesTable.INSTANCE.tableName+"."+MessagesTable.INSTANCE.columns[0]+"="+columns[3]+") where "+
				MessagesTable.INSTANCE.tableName+"."+MessagesTable.INSTANCE.columns[0]+" is null)";
		helper.openWritable().delete(tableName, whereClause, null);
	}

	public void deleteByMessage(DatabaseHelper helper, long messageId)
	{
		String whereClause = columns[3]+"="+messageId;
		helper.openWritable().delete(tableName, whereClause, null);
	}
}
