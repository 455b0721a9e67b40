/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the SQLCipher library cannot be loaded
 * here): hands each call on to an android.database.sqlite.SQLiteDatabase, so the file is not encrypted.
 */
package net.sqlcipher.database;

import android.database.CursorWrapper;
import android.database.SQLException;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

	private final android.database.sqlite.SQLiteDatabase database;

	SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
		this.database = database;
	}

	/** SQLCipher loads its native libraries here; the host's SQLite needs none. */
	public static void loadLibs(android.content.Context context) {
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return new DatabaseCursor(database.rawQuery(sql, selectionArgs));
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void execSQL(String sql) {
		try {
			database.execSQL(sql);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			database.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void close() {
		database.close();
	}

	private static final class DatabaseCursor extends CursorWrapper implements Cursor {

		DatabaseCursor(android.database.Cursor cursor) {
			super(cursor);
		}
	}
}
