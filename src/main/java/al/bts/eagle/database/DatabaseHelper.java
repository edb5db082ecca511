/*
 * Opens a SQLCipher database, loading its native libraries before first use, and hands out the
 * readable or writable database through synchronized accessors.
 */
package al.bts.eagle.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Set only after loadLibs returns, so a failed load leaves it false and the next constructor
	 * tries again.
	 */
	private static volatile boolean libsLoaded = false;

	DatabaseHelper(Context context, String dbName, int version)
	{
		super(context, dbName, null, version);

		// load the native libraries only once
		synchronized (getClass()) {
			if (!libsLoaded) {
				SQLiteDatabase.loadLibs(context);
				libsLoaded = true;
			}
		}
	}

	public synchronized SQLiteDatabase openReadable()
	{
		return super.getReadableDatabase("");
	}

	public synchronized SQLiteDatabase openWritable()
	{
		return super.getWritableDatabase("");
	}
}
