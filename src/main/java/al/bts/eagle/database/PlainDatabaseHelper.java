/*
 * Opens plain.db at schema version 1 and creates only the Queue table in it on first open.
 */
package al.bts.eagle.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class PlainDatabaseHelper extends DatabaseHelper
{
	public PlainDatabaseHelper(Context context)
	{
		super(context, "plain.db", 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		QueueTable.INSTANCE.onCreate(db);
	}

	/**
	 * No upgrade steps exist, since this helper declares only version 1.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int version, int newVersion)
	{
	}
}
