/*
 * Defines the Queue table, with an _id and a non-null text value. getValue reads that text from
 * position 1 of a full-row cursor.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class QueueTable extends Table
{
	private QueueTable()
	{
		super("Queue", new String[]{"_id", "value"}, new String[]{"integer primary key", "text not null"},
				new Class<?>[]{Long.class, String.class});
	}
	
	public static final QueueTable INSTANCE = new QueueTable();
	
	public String getValue(Cursor cursor)
	{
		return cursor.getString(1);
	}
}
