/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (the SQLCipher library cannot be loaded
 * here): hands on to an android.database.sqlite.SQLiteOpenHelper; the password is accepted and not used.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

public abstract class SQLiteOpenHelper {

	private final android.database.sqlite.SQLiteOpenHelper helper;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
			@Override
			public void onCreate(android.database.sqlite.SQLiteDatabase db) {
				SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
			}

			@Override
			public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
				SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
			}
		};
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

	public SQLiteDatabase getWritableDatabase(String password) {
		try {
			// Each call returns a new wrapper object, unlike SQLCipher, which hands back the same
			// cached database while it stays open.
			return new SQLiteDatabase(helper.getWritableDatabase());
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public SQLiteDatabase getReadableDatabase(String password) {
		try {
			return new SQLiteDatabase(helper.getReadableDatabase());
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}
}
