/*
 * Stores staff labels in a plain SQLite table. SQLiteOpenHelper creates the table on first open,
 * insertLabel appends one row, and getAllLabels reads the names back in id order. Each call opens
 * and closes its own database handle.
 */
package com.lanmenex.swiffpay.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local list of staff display names. Labels come back in insertion order, so a label's position
 * is the staff account's index in the SDK; duplicates are kept.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "staff_labels.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses an id, so ordering by id keeps insertion order even after
		// rows are deleted.
		db.execSQL("CREATE TABLE labels (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertLabel(String label) {
		SQLiteDatabase db = getWritableDatabase();
		// The label is a bound argument, so quotes in it cannot break the statement.
		db.execSQL("INSERT INTO labels (name) VALUES (?)", new Object[]{label});
		db.close();
	}

	public List<String> getAllLabels() {
		List<String> labels = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM labels ORDER BY id", null);
		while (c.moveToNext()) {
			labels.add(c.getString(0));
		}
		c.close();
		db.close();
		return labels;
	}
}
