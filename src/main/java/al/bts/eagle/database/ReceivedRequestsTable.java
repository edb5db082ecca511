/*
 * Defines ReceivedRequests, which holds a public key blob and a hash text per friend id. The
 * getters read positions 2 and 3 of a full-row cursor, with the blob returned as raw bytes.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class ReceivedRequestsTable extends RowTable
{
	private ReceivedRequestsTable()
	{
		super("ReceivedRequests", new String[]{"_id", "friendId", "publicKeyY", "hash"},
				new String[]{"integer primary key", "integer not null", "blob not null", "text not null"},
				new Class<?>[]{Long.class, Long.class, byte[].class, String.class});
	}
	
	public static final ReceivedRequestsTable INSTANCE = new ReceivedRequestsTable();
	
	public byte[] getPublicKeyY(Cursor cursor)
	{
		return cursor.getBlob(2);
	}
	
	public String getHash(Cursor cursor)
	{
		return cursor.getString(3);
	}
}
