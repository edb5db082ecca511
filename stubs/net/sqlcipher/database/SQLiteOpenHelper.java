/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper, because SQLCipher's
 * native libraries are Android (bionic) builds that cannot load on a Linux JVM. It opens the file
 * Context.getDatabasePath(name) with the given password through the stand-in SQLiteDatabase and
 * keeps the schema version (PRAGMA user_version) the way Android's helper does: onCreate for a new
 * file, onUpgrade for an older one, both inside one transaction, then the new version is stored.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper
{
	private final Context mContext;
	private final String mName;
	private final int mNewVersion;

	private SQLiteDatabase mDatabase = null;
	private boolean mIsInitializing = false;

	// factory: only null is passed, rows always come back as android Cursors
	public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		if (version < 1) {
			throw new IllegalArgumentException("Version must be >= 1, was " + version);
		}

		mContext = context;
		mName = name;
		mNewVersion = version;
	}

	public synchronized SQLiteDatabase getWritableDatabase(String password)
	{
		if (mDatabase != null && mDatabase.isOpen()) {
			return mDatabase;  // The database is already open for business
		}

		if (mIsInitializing) {
			throw new IllegalStateException("getWritableDatabase called recursively");
		}

		boolean success = false;
		SQLiteDatabase db = null;

		try {
			mIsInitializing = true;

			File dbFile = mContext.getDatabasePath(mName);

			if (!dbFile.exists()) {
				dbFile.getParentFile().mkdirs();
			}

			db = SQLiteDatabase.openOrCreateDatabase(dbFile, password);

			int version = db.getVersion();

			if (version != mNewVersion) {
				db.execSQL("BEGIN EXCLUSIVE");

				boolean done = false;

				try {
					if (version == 0) {
						onCreate(db);
					}
					else if (version > mNewVersion) {
						throw new SQLiteException("Can't downgrade database from version " + version + " to " + mNewVersion);
					}
					else {
						onUpgrade(db, version, mNewVersion);
					}

					db.setVersion(mNewVersion);
					db.execSQL("COMMIT");
					done = true;
				}
				finally {
					if (!done) {
						try {
							db.execSQL("ROLLBACK");
						}
						catch (SQLiteException ignore) {
							// SQLite has already rolled the transaction back
						}
					}
				}
			}

			success = true;
			return db;
		}
		finally {
			mIsInitializing = false;

			if (success) {
				if (mDatabase != null) {
					mDatabase.close();
				}

				mDatabase = db;
			}
			else if (db != null) {
				db.close();
			}
		}
	}

	// a writable database is readable: both share the one open connection
	public synchronized SQLiteDatabase getReadableDatabase(String password)
	{
		return getWritableDatabase(password);
	}

	public synchronized void close()
	{
		if (mIsInitializing) {
			throw new IllegalStateException("Closed during initialization");
		}

		if (mDatabase != null && mDatabase.isOpen()) {
			mDatabase.close();
			mDatabase = null;
		}
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
