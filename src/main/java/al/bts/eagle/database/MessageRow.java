/*
 * Holds one Messages row in memory. Its typed setters and getters map to fixed field positions in
 * MessagesTable's column order, and its delete removes the message's link rows first.
 */
package al.bts.eagle.database;

public final class MessageRow extends IdRow
{
	@SuppressWarnings("unused")
	final MessagesTable table;
	
	public MessageRow(MessagesTable table)
	{
		super(table);
		this.table = table;
	}
	
	/**
	 * Does nothing for a row with no id. Otherwise it removes the MessagePacket and
	 * RoomMessageStatus rows for this message before the message itself, so no link row points at
	 * a missing message.
	 */
	@Override public void delete(DatabaseHelper helper)
	{
		Long id = getId();
		if(id != null)
		{
			MessagePacketTable.INSTANCE.deleteByMessage(helper, id.longValue());
			RoomMessageStatusTable.INSTANCE.deleteByMessage(helper, id.longValue());
			super.delete(helper);
		}
	}
	
	public void setRoomOrder(long roomOrder)
	{
		setField(9, roomOrder);
	}
	
	public Integer getType()
	{
		return (Integer)getField(4);
	}
	
	public Long getMyTime()
	{
		return (Long)getField(7);
	}
	
	public String getContent()
	{
		return (String)getField(2);
	}
	
	public Long getRoomOrder()
	{
		return (Long)getField(9);
	}
	
	public void setStatus(int status)
	{
		setField(5, status);
	}
	
	public void setReceivedId(long receivedId)
	{
		setField(6, receivedId);
	}
	
	public void setSenderUserId(String senderUserId)
	{
		setField(8, senderUserId);
	}
	
	public void setMyTime(long myTime)
	{
		setField(7, myTime);
	}
	
	public void setContent(String content)
	{
		setField(2, content);
	}
	
	public Integer getStatus()
	{
		return (Integer)getField(5);
	}
	
	public void setReceivedTime(long receivedTime)
	{
		setField(3, receivedTime);
	}
	
	public void setType(int type)
	{
		setField(4, type);
	}
}
