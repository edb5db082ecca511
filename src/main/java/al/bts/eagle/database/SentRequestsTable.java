/*
 * Defines SentRequests, which holds a non-null secret text per friend id. getSecret reads it from
 * position 2 of a full-row cursor.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class SentRequestsTable extends RowTable
{
	private SentRequestsTable()
	{
		super("SentRequests", new String[]{"_id", "friendId", "secret"},
				new String[]{"integer primary key", "integer not null", "text not null"},
				new Class<?>[]{Long.class, Long.class, String.class});
	}
	
	public static final SentRequestsTable INSTANCE = new SentRequestsTable();
	
	public String getSecret(Cursor cursor)
	{
		return cursor.getString(2);
	}
}
