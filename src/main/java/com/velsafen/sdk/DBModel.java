/*
 * Keeps one process-wide DBModel that wraps a SQLiteOpenHelper opening the encrypted history.db
 * with a fixed password. getDatabase opens it for reading or writing and creates the history table
 * the first time the file is opened. getHistory queries every row, newest first.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * The transaction history database: one history table, opened through SQLCipher.
 */
public class DBModel {
	private static final String DATABASE_NAME = "history.db";
	private static final String DATABASE_PASSWORD = "history";
	private DbHelper dbHelper;
	private static DBModel instance;

	private DBModel(Context context) {
		// The application context is used so the long-lived singleton does not hold on to an
		// activity.
		dbHelper = new DbHelper(context.getApplicationContext());
	}

	/**
	 * The instance is created lazily, and later calls return the first instance whatever context
	 * they pass.
	 */
	public static DBModel getInstance(Context context) {
		if (instance == null) {
			instance = new DBModel(context);
		}
		return instance;
	}

	/**
	 * Both branches use the same password. The helper creates the file and runs onCreate the first
	 * time it is opened.
	 */
	public SQLiteDatabase getDatabase(boolean isWritable) {
		if (isWritable) {
			return dbHelper.getWritableDatabase(DATABASE_PASSWORD);
		} else {
			return dbHelper.getReadableDatabase(DATABASE_PASSWORD);
		}
	}

	public Cursor getHistory() {
		// Ordering by the autoincrement id puts the latest insert first. The caller owns the
		// returned cursor and must close it.
		return getDatabase(false).rawQuery("SELECT * FROM history ORDER by id DESC", null);
	}

	private static final class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context context) {
			// This is schema version 1. Raising it would call onUpgrade, which leaves the table
			// unchanged.
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public final void onCreate(SQLiteDatabase sqLiteDatabase) {
			// Every column apart from id is TEXT, so amounts, rates and dates are stored and
			// compared as strings.
			sqLiteDatabase.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " type TEXT, status TEXT, response_code TEXT, response_msg TEXT, currency_code TEXT,"
					+ " amount TEXT, tax TEXT, tax_rate TEXT, tip TEXT, initial_amount TEXT,"
					+ " transaction_date TEXT, transaction_num TEXT, transaction_ref TEXT,"
					+ " ccname TEXT, ccnum TEXT, order_info TEXT, auth_code TEXT, user TEXT,"
					+ " transaction_mode TEXT, card_type TEXT, requireChargeSlip TEXT,"
					+ " tsi TEXT, tvr TEXT, tc TEXT, cvm_result TEXT, application_label TEXT, aid TEXT,"
					+ " merchant_id TEXT, terminal_id TEXT,"
					+ " ref1_label TEXT, ref1_value TEXT, ref2_label TEXT, ref2_value TEXT,"
					+ " ref3_label TEXT, ref3_value TEXT, ref4_label TEXT, ref4_value TEXT,"
					+ " history_id TEXT, local_mid TEXT)");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		}
	}
}
