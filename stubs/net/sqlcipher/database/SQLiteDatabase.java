/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, because SQLCipher's
 * native libraries are Android (bionic) builds that cannot load on a Linux JVM. It keeps only the
 * members the app calls and hands them on to io.github.willena:sqlite-jdbc (SQLite3 Multiple
 * Ciphers) in its SQLCipher 4 mode: the file is really encrypted with the password, a wrong key is
 * refused with SQLiteException, changePassword runs PRAGMA rekey and ATTACH ... KEY works. The
 * driver has no sqlcipher_export(), so rawExecSQL does its work itself (see exportTo). Rows come
 * back as android MatrixCursors holding Long, Double, String, byte[] or null.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase
{
	// only null is passed for it: rows always come back as android Cursors
	public interface CursorFactory
	{
	}

	private static final String[] CONFLICT_VALUES = new String[] { "", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE " };

	private static final Pattern EXPORT = Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'((?:[^']|'')*)'\\s*\\)\\s*;?\\s*");
	private static final Pattern CREATE = Pattern.compile("(?is)^\\s*CREATE\\s+((?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER))\\s+");

	private Connection connection;

	private SQLiteDatabase(Connection connection)
	{
		this.connection = connection;
	}

	// loads the driver's native library, as SQLCipher loads its own
	public static void loadLibs(Context context)
	{
		try {
			org.sqlite.SQLiteJDBCLoader.initialize();
		}
		catch (Exception e) {
			throw new SQLiteException("cannot load the sqlite library", e);
		}
	}

	// an empty password gives a plain file; the key must be given when connecting
	static SQLiteDatabase openOrCreateDatabase(File file, String password)
	{
		String url = "jdbc:sqlite:file:" + file.getPath() + "?cipher=sqlcipher&legacy=4";

		try {
			if (password != null && !password.isEmpty()) {
				url += "&key=" + URLEncoder.encode(password, "UTF-8").replace("+", "%20");
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		Connection connection;

		try {
			connection = new org.sqlite.JDBC().connect(url, new Properties());
		}
		catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}

		SQLiteDatabase db = new SQLiteDatabase(connection);

		try {
			// reading the schema checks the key, as SQLCipher does when it opens a file
			db.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
		}
		catch (SQLiteException e) {
			db.close();
			throw e;
		}

		return db;
	}

	synchronized boolean isOpen()
	{
		try {
			return connection != null && !connection.isClosed();
		}
		catch (SQLException e) {
			return false;
		}
	}

	public synchronized void close()
	{
		if (connection != null) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				throw new SQLiteException(e.getMessage(), e);
			}
			finally {
				connection = null;
			}
		}
	}

	synchronized int getVersion()
	{
		Cursor cursor = rawQuery("PRAGMA user_version", null);

		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
		finally {
			cursor.close();
		}
	}

	synchronized void setVersion(int version)
	{
		execSQL("PRAGMA user_version = " + version);
	}

	// PRAGMA takes no bound values, so the key goes in as a quoted literal
	public synchronized void changePassword(String password)
	{
		execSQL("PRAGMA rekey = " + quote(password, '\''));
	}

	public synchronized void execSQL(String sql)
	{
		execSQL(sql, new Object[0]);
	}

	public synchronized void execSQL(String sql, Object[] bindArgs)
	{
		try {
			PreparedStatement statement = prepare(sql);

			try {
				bind(statement, 1, bindArgs);
				statement.execute();
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	// runs the SQL as it stands, several statements too; sqlcipher_export is done by exportTo
	public synchronized void rawExecSQL(String sql)
	{
		Matcher export = EXPORT.matcher(sql);

		if (export.matches()) {
			exportTo(export.group(1).replace("''", "'"));
			return;
		}

		try {
			Statement statement = connection().createStatement();

			try {
				statement.executeUpdate(sql);
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public synchronized Cursor rawQuery(String sql, String[] selectionArgs)
	{
		try {
			PreparedStatement statement = prepare(sql);

			try {
				bind(statement, 1, selectionArgs);
				ResultSet resultSet = statement.executeQuery();

				try {
					return toCursor(resultSet);
				}
				finally {
					resultSet.close();
				}
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy)
	{
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit)
	{
		StringBuilder sql = new StringBuilder("SELECT ");

		if (columns != null && columns.length != 0) {
			for (int i = 0; i < columns.length; i++) {
				sql.append(i > 0 ? ", " : "").append(columns[i]);
			}
		}
		else {
			sql.append('*');
		}

		sql.append(" FROM ").append(table);
		appendClause(sql, " WHERE ", selection);
		appendClause(sql, " GROUP BY ", groupBy);
		appendClause(sql, " HAVING ", having);
		appendClause(sql, " ORDER BY ", orderBy);
		appendClause(sql, " LIMIT ", limit);

		return rawQuery(sql.toString(), selectionArgs);
	}

	// the new row's id, or -1 when no row was inserted (a conflict ignored)
	public synchronized long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues,
			int conflictAlgorithm)
	{
		StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_VALUES[conflictAlgorithm]).append(" INTO ")
				.append(table).append('(');
		List<Object> values = new ArrayList<Object>();

		if (initialValues != null && initialValues.size() > 0) {
			StringBuilder marks = new StringBuilder();

			for (String column : initialValues.keySet()) {
				sql.append(values.isEmpty() ? "" : ",").append(column);
				marks.append(values.isEmpty() ? "?" : ",?");
				values.add(initialValues.get(column));
			}

			sql.append(") VALUES (").append(marks).append(')');
		}
		else {
			sql.append(nullColumnHack).append(") VALUES (NULL)");
		}

		if (executeUpdate(sql.toString(), values.toArray(), null) == 0) {
			return -1;
		}

		Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);

		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		}
		finally {
			cursor.close();
		}
	}

	public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> bindArgs = new ArrayList<Object>();

		for (String column : values.keySet()) {
			sql.append(bindArgs.isEmpty() ? "" : ",").append(column).append("=?");
			bindArgs.add(values.get(column));
		}

		appendClause(sql, " WHERE ", whereClause);

		return executeUpdate(sql.toString(), bindArgs.toArray(), whereArgs);
	}

	public synchronized int delete(String table, String whereClause, String[] whereArgs)
	{
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
		appendClause(sql, " WHERE ", whereClause);

		return executeUpdate(sql.toString(), null, whereArgs);
	}

	/*
	 * What SELECT sqlcipher_export('name') does in SQLCipher, done with plain SQL in one
	 * transaction: each table of main is created in the attached database and filled from main,
	 * then its indexes, views and triggers follow, sqlite_sequence is carried over and so is
	 * user_version. The attached database keeps the key it was attached with.
	 */
	private void exportTo(String name)
	{
		String target = quote(name, '"');
		List<String> sql = new ArrayList<String>();

		Cursor tables = rawQuery("SELECT name, sql FROM main.sqlite_master WHERE type='table' "
				+ "AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND rootpage>0 AND sql NOT NULL ORDER BY rowid", null);

		try {
			while (tables.moveToNext()) {
				sql.add(qualify(tables.getString(1), target));
				sql.add("INSERT INTO " + target + "." + quote(tables.getString(0), '"') + " SELECT * FROM main."
						+ quote(tables.getString(0), '"'));
			}
		}
		finally {
			tables.close();
		}

		Cursor others = rawQuery("SELECT sql FROM main.sqlite_master WHERE type IN ('index','view','trigger') "
				+ "AND sql NOT NULL ORDER BY rowid", null);

		try {
			while (others.moveToNext()) {
				sql.add(qualify(others.getString(0), target));
			}
		}
		finally {
			others.close();
		}

		Cursor sequence = rawQuery("SELECT 1 FROM main.sqlite_master WHERE name='sqlite_sequence'", null);

		try {
			if (sequence.getCount() > 0) {
				sql.add("DELETE FROM " + target + ".sqlite_sequence");
				sql.add("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
			}
		}
		finally {
			sequence.close();
		}

		sql.add("PRAGMA " + target + ".user_version = " + getVersion());

		execSQL("BEGIN IMMEDIATE");

		boolean done = false;

		try {
			for (String statement : sql) {
				execSQL(statement);
			}

			execSQL("COMMIT");
			done = true;
		}
		finally {
			if (!done) {
				try {
					execSQL("ROLLBACK");
				}
				catch (SQLiteException ignore) {
					// SQLite has already rolled the transaction back
				}
			}
		}
	}

	// CREATE [UNIQUE] TABLE|INDEX|VIEW|TRIGGER name ... becomes the same in the target database
	private static String qualify(String createSql, String target)
	{
		Matcher create = CREATE.matcher(createSql);

		if (!create.find()) {
			throw new SQLiteException("cannot export: " + createSql);
		}

		return "CREATE " + create.group(1) + " " + target + "." + createSql.substring(create.end());
	}

	private int executeUpdate(String sql, Object[] bindArgs, String[] whereArgs)
	{
		try {
			PreparedStatement statement = prepare(sql);

			try {
				int index = bind(statement, 1, bindArgs);
				bind(statement, index, whereArgs);
				return statement.executeUpdate();
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new SQLiteException(e.getMessage(), e);
		}
	}

	private PreparedStatement prepare(String sql) throws SQLException
	{
		return connection().prepareStatement(sql);
	}

	private Connection connection()
	{
		if (connection == null) {
			throw new IllegalStateException("database not open");
		}

		return connection;
	}

	// binds as Android does: whole numbers as long, fractions as double, byte[] as blob, the rest as text
	private static int bind(PreparedStatement statement, int index, Object[] args) throws SQLException
	{
		if (args != null) {
			for (Object arg : args) {
				if (arg == null) {
					statement.setNull(index, java.sql.Types.NULL);
				}
				else if (arg instanceof Double || arg instanceof Float) {
					statement.setDouble(index, ((Number) arg).doubleValue());
				}
				else if (arg instanceof Number) {
					statement.setLong(index, ((Number) arg).longValue());
				}
				else if (arg instanceof Boolean) {
					statement.setLong(index, (Boolean) arg ? 1 : 0);
				}
				else if (arg instanceof byte[]) {
					statement.setBytes(index, (byte[]) arg);
				}
				else {
					statement.setString(index, arg.toString());
				}

				index++;
			}
		}

		return index;
	}

	// integer -> Long, real -> Double, text -> String, blob -> byte[], null -> null
	private static Cursor toCursor(ResultSet resultSet) throws SQLException
	{
		ResultSetMetaData metaData = resultSet.getMetaData();
		String[] names = new String[metaData.getColumnCount()];

		for (int i = 0; i < names.length; i++) {
			names[i] = metaData.getColumnLabel(i + 1);
		}

		MatrixCursor cursor = new MatrixCursor(names);

		while (resultSet.next()) {
			Object[] row = new Object[names.length];

			for (int i = 0; i < names.length; i++) {
				Object value = resultSet.getObject(i + 1);

				if (value instanceof Double || value instanceof Float) {
					value = ((Number) value).doubleValue();
				}
				else if (value instanceof Number) {
					value = ((Number) value).longValue();
				}
				else if (value != null && !(value instanceof byte[]) && !(value instanceof String)) {
					value = resultSet.getString(i + 1);
				}

				row[i] = value;
			}

			cursor.addRow(row);
		}

		return cursor;
	}

	private static void appendClause(StringBuilder sql, String name, String clause)
	{
		if (clause != null && !clause.isEmpty()) {
			sql.append(name).append(clause);
		}
	}

	private static String quote(String value, char mark)
	{
		return mark + value.replace(String.valueOf(mark), String.valueOf(mark) + mark) + mark;
	}
}
