/*
 * One ReceivedRequestsArchive row, with a setter for the packetId at position 2.
 */
package al.bts.eagle.database;

public class ReceivedRequestsArchiveRow extends IdRow
{
	@SuppressWarnings("unused")
	final ReceivedRequestsArchiveTable table;
	
	public ReceivedRequestsArchiveRow(ReceivedRequestsArchiveTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setPacketId(String packetId)
	{
		setField(2, packetId);
	}
	
}
