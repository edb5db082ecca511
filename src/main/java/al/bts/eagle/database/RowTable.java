/*
 * Base for tables whose column 1 links a row to another id, with helpers to read that link and to
 * select or delete all rows sharing one.
 */
package al.bts.eagle.database;

import android.database.Cursor;

abstract class RowTable extends Table
{
	// col[0] must be "_id"
	// col[1] holds the linked id

	RowTable(String tableName, String[] columns, String[] columnTypes, Class[] columnClasses)
	{
		super(tableName, columns, columnTypes, columnClasses);
	}

	public long readLinkId(Cursor cursor)
	{
		return cursor.getLong(1);
	}

	public Cursor queryByColumn(DatabaseHelper db, long columnValue)
	{
		// The number is written straight into the selection, so 42 yields column 1's name followed
		// by =42.
		String selection = columns[1] + "=" + columnValue;
		return db.openReadable().query(tableName, columns, selection,
				null, null, null, null);
	}

	public void deleteByColumn(DatabaseHelper db, long columnValue)
	{
		String selection = columns[1] + "=" + columnValue;
		db.openWritable().delete(tableName, selection, null);
	}
}
