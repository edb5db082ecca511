/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException, because SQLCipher's
 * native libraries are Android (bionic) builds that cannot load on a Linux JVM. Thrown by the
 * stand-in SQLiteDatabase for every SQL failure, a wrong key included.
 */
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException
{
	public SQLiteException(String error)
	{
		super(error);
	}

	public SQLiteException(String error, Throwable cause)
	{
		super(error, cause);
	}
}
