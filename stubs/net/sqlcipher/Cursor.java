/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the SQLCipher library cannot be loaded here):
 * a plain android.database.Cursor, as returned by the stand-in SQLiteDatabase.rawQuery.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
