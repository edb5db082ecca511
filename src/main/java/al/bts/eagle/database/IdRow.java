/*
 * A row whose column 1 holds a linked id as a long; getLinkId throws if that field is unset,
 * because the null is unboxed.
 */
package al.bts.eagle.database;

public class IdRow extends Row
{
	final RowTable rowTable;

	public IdRow(RowTable table)
	{
		super(table);
		rowTable = table;
	}

	public long getLinkId()
	{
		return (Long) getField(1);
	}

	public void setLinkId(long linkId)
	{
		setField(1, linkId);
	}
}
