/*
 * Records packetIds per friend in ReceivedRequestsArchive. queryByPacket returns the rows matching
 * both a friend and a packetId, so an empty cursor means no such record exists.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class ReceivedRequestsArchiveTable extends RowTable
{
	private ReceivedRequestsArchiveTable()
	{
		super("ReceivedRequestsArchive", new String[]{"_id", "friendId", "packetId"},
				new String[]{"integer primary key", "integer not null", "char(32) not null"},
				new Class<?>[]{Long.class, Long.class, String.class});
	}
	
	public static final ReceivedRequestsArchiveTable INSTANCE = new ReceivedRequestsArchiveTable();
	
	/**
	 * The packetId is bound as a ? argument, while the numeric friendId is written into the
	 * clause.
	 */
	public Cursor queryByPacket(DatabaseHelper helper, long friendId, String packetId)
	{
		String[] selectionArgs = {packetId};
		String whereClause = columns[2]+"=? and "+columns[1]+"="+friendId;
		return helper.openReadable().query(tableName, columns, whereClause, selectionArgs, null, null, null);
	}
	
}
