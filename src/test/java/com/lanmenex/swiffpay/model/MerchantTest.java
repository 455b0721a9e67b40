/*
 * Saves, updates and loads Merchant rows on the DBModel database, in a merchants table the test
 * drops and recreates with an autoincrement id and the columns Merchant uses. Rows are read back
 * as MerchantInfo through Merchant.initWithCursor and compared as one "id|name|account|sub|pin"
 * string. A database with no tables shows that save and update return false rather than throwing.
 */
package com.lanmenex.swiffpay.model;

import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.MerchantInfo;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Merchant rows as Helper.saveMerchant writes them and the merchant list reads them. The table's
 * own CREATE statement is hidden in MerchantDBModel, so the test creates it (with the columns
 * Merchant reads and writes) on the database DBModel opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantTest {

	private static List<MerchantInfo> list(SQLiteDatabase db) {
		// Returns id under the name _id and orders by id, so index 0 is the first row inserted.
		return Merchant.initWithCursor(db.rawQuery("SELECT id AS _id, merchantname, acct_id, sub_id, pin FROM merchants ORDER BY id", null));
	}

	private static String text(MerchantInfo m) {
		return m.getID() + "|" + m.getMerchantName() + "|" + m.getAcctID() + "|" + m.getSubID() + "|" + m.getMerchantPIN();
	}

	@Test
	public void savedMerchantsListInOrderAndUpdateChangesOnlyItsRow() {
		SQLiteDatabase db = DBModel.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true);
		// Dropping the table restarts ids at 1 in each test, which the expected strings rely on.
		db.execSQL("DROP TABLE IF EXISTS merchants");
		db.execSQL("CREATE TABLE merchants (id INTEGER PRIMARY KEY AUTOINCREMENT, merchantname TEXT, acct_id TEXT, sub_id TEXT, pin TEXT)");

		// A new merchant has no id; a missing sub ID is optional and stored as "".
		assertTrue(new Merchant(null, "First", "A1", null, "1111").saveToDB(db));
		assertTrue(new Merchant(null, "Second", "A2", "S2", "2222").saveToDB(db));
		List<MerchantInfo> merchants = list(db);
		assertEquals(2, merchants.size());
		assertEquals("1|First|A1||1111", text(merchants.get(0)));
		assertEquals("2|Second|A2|S2|2222", text(merchants.get(1)));

		// The id read back selects the row to update; an unknown id changes nothing.
		assertTrue(new Merchant(merchants.get(1).getID(), "Renamed", "B2", null, "3333").updateDB(db));
		// Updating an id with no row still returns true and leaves both rows unchanged.
		assertTrue(new Merchant("99", "Ghost", "X", "X", "X").updateDB(db));
		merchants = list(db);
		assertEquals(2, merchants.size());
		assertEquals("1|First|A1||1111", text(merchants.get(0)));
		assertEquals("2|Renamed|B2||3333", text(merchants.get(1)));
	}

	@Test
	public void saveAndUpdateReportFalseWithoutAMerchantsTable() {
		// Helper.saveMerchant and its callers read false as "not saved"; MerchantDBModel's database has
		// no merchants table while its CREATE statement is hidden.
		SQLiteDatabase empty = HistoryTest.emptyDatabase();
		assertFalse(new Merchant(null, "First", "A1", "S1", "1111").saveToDB(empty));
		assertFalse(new Merchant("1", "First", "A1", "S1", "1111").updateDB(empty));
	}

	@Test
	public void firstMerchantLoadsFromTheTable() {
		SQLiteDatabase db = DBModel.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true);
		db.execSQL("DROP TABLE IF EXISTS merchants");
		db.execSQL("CREATE TABLE merchants (id INTEGER PRIMARY KEY AUTOINCREMENT, merchantname TEXT, acct_id TEXT, sub_id TEXT, pin TEXT)");
		assertTrue(new Merchant(null, "First", "A1", null, "1111").saveToDB(db));
		assertTrue(new Merchant(null, "Second", "A2", "S2", "2222").saveToDB(db));
		// With no MerchantInfo given, initWithDB loads the row with id 1, not the later one.
		assertEquals("1|First|A1||1111", text(new Merchant((MerchantInfo) null).initWithDB(db).getMerchantInfo()));
	}
}
