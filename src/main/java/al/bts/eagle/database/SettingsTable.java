/*
 * Singleton name-to-value table with a unique name column. setValue loads the row for a name or
 * starts a new one, sets the value and saves, so an existing name is updated and a new one
 * inserted; removeValue deletes the row if one exists.
 */
package al.bts.eagle.database;

import android.database.Cursor;

public final class SettingsTable extends Table
{
	public final static SettingsTable instance = new SettingsTable();

	private SettingsTable()
	{
		super(
				"Settings",
				new String[] { _ID, "name", "value" },
				new String[] { "integer primary key", "char(32) unique not null", "text not null" },
				new Class[] {  Long.class,                 String.class,               String.class }
		);
	}

	private Cursor queryByName(DatabaseHelper db, String name)
	{
		return db.openReadable().query(tableName, columns, columns[1] + "=?", new String[] { name }, null, null, null);
	}

	public String getValue(DatabaseHelper db, String name)
	{
		Cursor res = queryByName(db, name);

		try {
			// An unknown name yields null rather than an exception.
			if (!res.moveToNext()) {
				return null;
			}

			return res.getString(2);
		}
		finally {
			res.close();
		}
	}

	public void setValue(DatabaseHelper db, String name, String value)
	{
		final Row entry = new Row(instance);

		try {
			// loadFirst closes the cursor in both cases; when nothing matches, only the name is
			// set, so save inserts a new row.
			entry.loadFirst(queryByName(db, name));
		}
		catch (RowNotFoundException ignored) {
			entry.setField(1, name);
		}

		entry.setField(2, value);
		entry.save(db);
	}

	public void removeValue(DatabaseHelper db, String name)
	{
		final Row entry = new Row(instance);

		try {
			entry.loadFirst(queryByName(db, name));
			entry.delete(db);
		}
		catch (RowNotFoundException ignored) {
		}
	}
}
