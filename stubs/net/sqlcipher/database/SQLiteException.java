/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (the SQLCipher library cannot be loaded
 * here): thrown by the stand-in database in place of android.database.sqlite's exceptions.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

	public SQLiteException(String message) {
		super(message);
	}
}
