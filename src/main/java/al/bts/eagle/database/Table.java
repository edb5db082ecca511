/*
 * Describes a table by parallel arrays of column names, SQL types and Java classes, and builds its
 * schema and queries from them. onCreate creates the table and runs any extraSql, ensureTable
 * rebuilds it when the live columns differ, and migrate copies rows through a renamed old_ table.
 * Column classes decide how cursor values are read.
 */
package al.bts.eagle.database;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;

import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public abstract class Table implements BaseColumns
{
	public final String tableName;
	public final String[] columns;
	private final String[] columnTypes;
	final Class[] columnClasses;

	Table(String tableName, String[] columns, String[] columnTypes, Class[] columnClasses)
	{
		// The arrays are read by shared index, so their lengths must match.
		if (columns.length != columnTypes.length || columns.length != columnClasses.length) {
			throw new RuntimeException("Size of field specification arrays are divergent");
		}

		this.tableName = tableName;
		this.columns = columns;
		this.columnTypes = columnTypes;
		this.columnClasses = columnClasses;
	}

	private void createTable(SQLiteDatabase db)
	{
		StringBuilder sql = new StringBuilder("create table ").append(tableName).append('(');

		int i;

		// Example: columns _id and name with types integer primary key and text give create table
		// T(_id integer primary key,name text).
		for (i = 0; i < columns.length - 1; i++) {
			sql.append(columns[i]).append(' ').append(columnTypes[i]).append(',');
		}

		sql.append(columns[i]).append(' ').append(columnTypes[i]).append(')');
		db.execSQL(sql.toString());
	}

	private void runExtraSql(SQLiteDatabase db)
	{
		for (String sql : extraSql()) {
			db.execSQL(sql);
		}
	}

	public Cursor queryAll(DatabaseHelper db)
	{
		return db.openReadable().query(tableName, columns, null, null, null, null, _ID);
	}

	// re-filters rows in Java when the key contains a Turkish dotted or dotless i
	Cursor filterCursor(String key, Pattern pattern, int colIndex, Cursor cursor)
	{
		// Keys without an i form return the cursor unchanged; otherwise matching rows are copied
		// into an in-memory cursor, typed by readValue for declared columns and as strings for
		// extra ones, and the original cursor is closed.
		if (key.matches(".*[\u0131Ii\u0130].*")) {
			MatrixCursor newCursor = new MatrixCursor(cursor.getColumnNames());

			while (cursor.moveToNext()) {
				if (pattern.matcher(cursor.getString(colIndex)).find()) {
					MatrixCursor.RowBuilder builder = newCursor.newRow();

					for (int i = 0; i < cursor.getColumnCount(); i++) {
						builder.add(i < columns.length ? readValue(cursor, i) : cursor.getString(i));
					}
				}
			}

			cursor.close();
			cursor = newCursor;
		}

		return cursor;
	}

	public Object readValue(Cursor cursor, int col)
	{
		Class coltype = columnClasses[col];

		// A class outside the four handled types reads as null.
		return (coltype == Integer.class) ? cursor.getInt(col) :
				(coltype == Long.class) ? cursor.getLong(col) :
						(coltype == String.class) ? cursor.getString(col) :
								(coltype == byte[].class) ? cursor.getBlob(col) : null;
	}

	String escapeLike(String str)
	{
		return str.replaceAll("[\\\\_%]", "\\\\$0").replaceAll("[\u0131Ii\u0130]", "_");
	}

	void onCreate(SQLiteDatabase db)
	{
		createTable(db);
		runExtraSql(db);
	}

	final void migrate(SQLiteDatabase db, String oldColumns)
	{
		// A leftover old_ table is dropped first so the rename cannot collide.
		db.execSQL("drop table if exists old_" + tableName);
		db.execSQL("alter table " + tableName + " rename to old_" + tableName);

		createTable(db);

		try {
			// oldColumns must list old-table values in the new column order and count.
			db.execSQL("insert into " + tableName + " select " + oldColumns + " from old_" + tableName);
		}
		catch (RuntimeException e) {
			// a failed copy puts the old table back, so no rows are lost
			db.execSQL("drop table " + tableName);
			db.execSQL("alter table old_" + tableName + " rename to " + tableName);
			throw e;
		}
		db.execSQL("drop table old_" + tableName);

		runExtraSql(db);
	}

	// override

	String[] extraSql()
	{
		return new String[0];
	}

	// util

	public void deleteAll(DatabaseHelper db)
	{
		db.openWritable().delete(tableName, null, null);
	}

	final boolean hasExpectedColumns(SQLiteDatabase db)
	{
		try {
			Cursor cursor = db.rawQuery("select * from " + tableName + " limit 0", null);

			try {
				// A missing table throws SQLiteException, which also counts as a mismatch.
				if (cursor.getColumnCount() == columns.length) {
					for (int i = cursor.getColumnCount() - 1; i >= 0; i--) {
						if (!cursor.getColumnName(i).equals(columns[i])) {
							return false;
						}
					}

					return true;
				}
			}
			finally {
				cursor.close();
			}
		}
		catch (SQLiteException ignore) {
		}

		return false;
	}

	final void ensureTable(SQLiteDatabase db)
	{
		if (!hasExpectedColumns(db)) {
			// The drop discards all rows.
			db.execSQL("drop table if exists " + tableName);
			onCreate(db);
		}
	}

	public Cursor queryById(DatabaseHelper db, long rowId)
	{
		return db.openReadable().query(tableName, columns, _ID + "=" + rowId, null, null, null, null);
	}

	public long readId(Cursor cursor)
	{
		return cursor.getLong(0);
	}
}
