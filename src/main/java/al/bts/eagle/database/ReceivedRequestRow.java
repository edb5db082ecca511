/*
 * One ReceivedRequests row, setting the public key bytes at position 2 and the hash text at
 * position 3; the schema makes both non-null.
 */
package al.bts.eagle.database;

public class ReceivedRequestRow extends IdRow
{
	@SuppressWarnings("unused")
	final ReceivedRequestsTable table;
	
	public ReceivedRequestRow(ReceivedRequestsTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setHash(String hash)
	{
		setField(3, hash);
	}
	
	public void setPublicKeyY(byte[] publicKeyY)
	{
		setField(2, publicKeyY);
	}
}
