/*
 * One RoomMessageStatus row, tying a member user id at position 2 to a message id at position 3,
 * with a status at position 4.
 */
package al.bts.eagle.database;

public class RoomMessageStatusRow extends IdRow
{
	
	@SuppressWarnings("unused")
	final RoomMessageStatusTable table;
	
	public RoomMessageStatusRow(RoomMessageStatusTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setStatus(int status)
	{
		setField(4, status);
	}
	
	public void setMemberUserId(String memberUserId)
	{
		setField(2, memberUserId);
	}
	
	public Integer getStatus()
	{
		return (Integer)getField(4);
	}
	
	public void setMessageId(long messageId)
	{
		setField(3, messageId);
	}
}
