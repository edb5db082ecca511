/*
 * One RoomMember row: a member user id at position 2 and a status at position 3.
 */
package al.bts.eagle.database;

public class RoomMemberRow extends IdRow
{
	@SuppressWarnings("unused")
	final RoomMemberTable table;
	
	public RoomMemberRow(RoomMemberTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setStatus(int status)
	{
		setField(3, status);
	}
	
	/**
	 * Skips rows without an id. Otherwise it removes this member's RoomMessageStatus rows for the
	 * id from getLinkId before deleting the member row.
	 */
	@Override public void delete(DatabaseHelper helper)
	{
		if(getId() != null)
		{
			RoomMessageStatusTable.INSTANCE.deleteByFriendAndUser(helper, getLinkId(), getMemberUserId());
			super.delete(helper);
		}
	}
	
	public void setMemberUserId(String memberUserId)
	{
		setField(2, memberUserId);
	}
	
	public String getMemberUserId()
	{
		return (String)getField(2);
	}
	
	public Integer getStatus()
	{
		return (Integer)getField(3);
	}
}
