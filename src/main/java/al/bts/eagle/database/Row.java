/*
 * Keeps one table row as value holders indexed by column, with column 0 as the id. save writes
 * only holders flagged as set, updating by id when one is known and otherwise inserting and
 * keeping the new id.
 */
package al.bts.eagle.database;

import android.content.ContentValues;
import android.database.Cursor;

public class Row
{
	final Table table;
	final ValueHolder[] fields;

	public Row(Table table)
	{
		this.table = table;
		fields = new ValueHolder[table.columns.length];
	}

	void setField(int col, Object value)
	{
		if (fields[col] == null) {
			// New holders are flagged so that save writes them.
			fields[col] = new ValueHolder(value, true);
		}
		else {
			fields[col].setValue(value);
		}
	}

	public void delete(DatabaseHelper db)
	{
		if (fields[0] != null) {
			db.openWritable().delete(table.tableName, "_id=?", new String[] { String.valueOf(fields[0].value) });
		}
	}

	public void loadFromCursor(Cursor cursor)
	{
		for (int i = 0; i < table.columns.length; i++) {
			// Replaces every holder, so unsaved changes are dropped.
			fields[i] = new ValueHolder(table.readValue(cursor, i));
		}
	}

	public void loadById(DatabaseHelper db)
	{
		// An id must be set first; a null id fails when it is unboxed to queryById's long.
		loadFirst(table.queryById(db, getId()));
	}

	// cursor's first row must contain the entry
	// cursor gets closed after it's used
	public void loadFirst(Cursor cursor)
	{
		try {
			if (cursor.moveToNext()) {
				loadFromCursor(cursor);
				return;
			}

			throw new RowNotFoundException(cursor);
		}
		finally {
			cursor.close();
		}
	}

	public void save(DatabaseHelper db) {
		ContentValues values = new ContentValues();

		for (int i = 0; i < table.columns.length; i++) {
			String colName = table.columns[i];
			ValueHolder val = fields[i];
			Class colType = table.columnClasses[i];

			// The flag is cleared after copying, so a repeated save sends nothing; a column class
			// outside the four handled types is skipped but still cleared.
			if (val != null && val.set) {
				if (colType == Integer.class) {
					values.put(colName, (Integer) val.value);
				}
				else if (colType == Long.class) {
					values.put(colName, (Long) val.value);
				}
				else if (colType == String.class) {
					values.put(colName, (String) val.value);
				}
				else if (colType == byte[].class) {
					values.put(colName, (byte[]) val.value);
				}

				val.set = false;
			}
		}

		if (values.size() != 0) {
			if (fields[0] != null) {
				db.openWritable().update(table.tableName, values, "_id=?", new String[] { String.valueOf(fields[0].value) });
			}
			else {
				// 4: ignore conflicting rows
				long objId = db.openWritable().insertWithOnConflict(table.tableName, null, values, 4);

				// On -1 the row keeps no id, and because its flags are already cleared, a later
				// save inserts only fields set again.
				if (objId != -1) {
					fields[0] = new ValueHolder(objId);
				}
			}
		}
	}

	Object getField(int col)
	{
		return fields[col] == null ? null : fields[col].value;
	}

	public void setId(long id)
	{
		fields[0] = new ValueHolder(id);
	}

	public Long getId()
	{
		return (Long) getField(0);
	}
}
