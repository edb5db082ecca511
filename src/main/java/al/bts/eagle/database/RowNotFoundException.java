/*
 * Reports a cursor with no row to load, passing its position and row count to the
 * index-out-of-bounds base class.
 */
package al.bts.eagle.database;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

public class RowNotFoundException extends CursorIndexOutOfBoundsException
{
	public RowNotFoundException(Cursor cursor)
	{
		super(cursor.getPosition(), cursor.getCount());
	}
}
