/*
 * One Queue row, whose only settable field is the text value at position 1.
 */
package al.bts.eagle.database;

public class QueueRow extends Row
{
	@SuppressWarnings("unused")
	final QueueTable table;
	
	public QueueRow(QueueTable table)
	{
		super(table);
		this.table = table;
	}
	
	public void setValue(String value)
	{
		setField(1, value);
	}
}
