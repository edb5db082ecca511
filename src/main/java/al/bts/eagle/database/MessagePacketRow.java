/*
 * One MessagePacket row, setting the packetId at field position 2 and the linked message id at
 * field position 3.
 */
package al.bts.eagle.database;

public class MessagePacketRow extends IdRow
{
	@SuppressWarnings("unused")
	final MessagePacketTable table;
	
	public MessagePacketRow(MessagePacketTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setPacketId(String packetId)
	{
		setField(2, packetId);
	}
	
	public void setMessageId(long messageId)
	{
		setField(3, messageId);
	}
}
