/*
 * Exercises the History model's SQL helpers against the SQLCipher database that DBModel opens.
 * Each test seeds rows with chosen type, status, response code, date and amount, then reads every
 * row back through History.initWithCursor over DBModel.getHistory. The @Before step empties the
 * history table, and row() fails the test on any rejected insert. Status changes are checked
 * through read(), which maps each reference to "status/requireChargeSlip". A database without a
 * history table checks that every helper reports false or zero when its statement fails, and a
 * last test round-trips a row through a Parcel.
 */
package com.lanmenex.swiffpay.model;

import android.os.Parcel;

import com.lanmenex.swiffpay.utils.Helper;
import com.velsafen.sdk.DBModel;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The history table's statements, run on the database the program opens (DBModel), each checked
 * for exactly the rows its WHERE clause selects.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Local device-time format with no zone, used to write row dates the way the settlement
	 * compares them.
	 */
	private static final SimpleDateFormat DEVICE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private SQLiteDatabase db;

	@Before
	public void clear() {
		db = DBModel.getInstance(RuntimeEnvironment.getApplication()).getDatabase(true);
		// Empties the table so each test counts only the rows it inserts.
		db.execSQL("DELETE FROM history");
	}

	/** Saves a row; the reference names it in the checks. */
	private void row(String ref, String type, String status, String code, String date, String amount) {
		History h = new History();
		h.transaction_ref = ref;
		h.type = type;
		h.status = status;
		h.response_code = code;
		h.transaction_date = date;
		h.amount = amount;
		// Fails at once if the insert is rejected, so later status checks never run against a
		// missing row.
		assertTrue(h.saveToDB(db));
	}

	/** Reference to status (or the named column) of every row, read as the history list reads them. */
	private static Map<String, String> read() {
		// Keyed by reference, so rows sharing a reference overwrite each other; tests using read()
		// give every row its own reference. A settled row with no charge-slip flag reads back as
		// "settled/".
		Map<String, String> m = new HashMap<String, String>();
		for (History h : History.initWithCursor(DBModel.getInstance(RuntimeEnvironment.getApplication()).getHistory())) {
			m.put(h.transaction_ref, h.status + "/" + h.requireChargeSlip);
		}
		return m;
	}

	/** A database with no history table, for the error paths. */
	static SQLiteDatabase emptyDatabase() {
		// Create and upgrade steps do nothing, so the opened database has no tables and every
		// history statement fails on it.
		return new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "empty.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int o, int n) {
			}
		}.getWritableDatabase("");
	}

	@Test
	public void savedRowsComeBackNewestFirstWithEveryColumn() throws Exception {
		// Sets every public non-static String field to its own name plus "-v", so a column dropped
		// by the insert or the read shows up by field name.
		History full = new History();
		Field[] fields = History.class.getFields();
		for (Field f : fields) {
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers())) {
				f.set(full, f.getName() + "-v");
			}
		}
		// A tc saved as null comes back as "" (checked below), so tc is left out of the name loop.
		full.tc = null;
		assertTrue(full.saveToDB(db));

		// As PaymentController saves a card payment: amount as the server's decimal, mode from the card type.
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("transaction_response_code", "0");
		result.put("type", "pay");
		result.put("currency", "USD");
		result.put("amount", "1234.5");
		result.put("tip", "2");
		result.put("card_type", "visa");
		result.put("transaction_ref", "newest");
		// From a server-style result: "1234.5" reads back as "1,234.50", tip "2" as "2.00", card
		// type "visa" as mode "VISA", the missing card number as "", and a device-format date is
		// filled in.
		History fromServer = new History(result);
		assertTrue(fromServer.saveToDB(db));

		List<History> list = History.initWithCursor(DBModel.getInstance(RuntimeEnvironment.getApplication()).getHistory());
		assertEquals(2, list.size());
		// Rows come back newest first, so the row saved second is at index 0.
		History newest = list.get(0);
		assertEquals("newest", newest.transaction_ref);
		assertEquals("1,234.50", newest.amount);
		assertEquals("2.00", newest.tip);
		assertEquals("VISA", newest.transaction_mode);
		assertEquals("", newest.ccnum);
		assertTrue(newest.transaction_date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		History back = list.get(1);
		assertEquals("", back.tc);
		for (Field f : fields) {
			if (f.getType() == String.class && !Modifier.isStatic(f.getModifiers()) && !f.getName().equals("tc")) {
				// The field name is the failure message, naming any column that did not
				// round-trip.
				assertEquals(f.getName(), f.getName() + "-v", f.get(back));
			}
		}
	}

	@Test
	public void timedSettlementSettlesOnlyApprovedPaysBeforeTheCutoff() throws Exception {
		// By a time: the cutoff is given zoned and compared as device time; a row at the cutoff stays.
		Date cutoff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse("2024-03-01 12:00:00 +0000");
		// One second before the cutoff and exactly at it, both written as device time.
		String before = DEVICE.format(new Date(cutoff.getTime() - 1000));
		String at = DEVICE.format(cutoff);
		row("early", "pay", "approved", "0", before, "1.00");
		// Each row below breaks one condition that "early" meets: at the cutoff rather than before
		// it, type refund or cash, code "5" instead of "0", or status declined. Only "early"
		// settles, so a row needs type pay, status approved, code "0" and a date strictly before
		// the cutoff.
		row("atCutoff", "pay", "approved", "0", at, "1.00");
		row("refund", "refund", "approved", "0", before, "1.00");
		row("cash", "cash", "approved", "0", before, "1.00");
		row("failed", "pay", "approved", "5", before, "1.00");
		row("declined", "pay", "declined", "0", before, "1.00");
		assertTrue(History.settledAutoTransaction(db, "2024-03-01 12:00:00 +0000"));
		Map<String, String> s = read();
		assertEquals("settled/", s.get("early"));
		assertEquals("approved/", s.get("atCutoff"));
		assertEquals("approved/", s.get("refund"));
		assertEquals("approved/", s.get("cash"));
		assertEquals("approved/", s.get("failed"));
		assertEquals("declined/", s.get("declined"));

		// By minutes: pays older than the given minutes settle, newer ones stay approved.
		long now = System.currentTimeMillis();
		// Twenty and five minutes old against a 15-minute limit: 20 > 15 settles and 5 < 15 stays.
		// The refund from the first part stays approved under this form as well.
		row("old", "pay", "approved", "0", DEVICE.format(new Date(now - 20 * 60000)), "1.00");
		row("recent", "pay", "approved", "0", DEVICE.format(new Date(now - 5 * 60000)), "1.00");
		assertTrue(History.settledAutoTransaction(db, 15));
		s = read();
		assertEquals("settled/", s.get("old"));
		assertEquals("approved/", s.get("recent"));
		assertEquals("approved/", s.get("refund"));
	}

	@Test
	public void settleAllUnsettledCheckAndTotalsSelectApprovedSuccessfulRows() {
		String d = Helper.getCurrentDeviceTime();
		// On an empty table nothing is unsettled and the sale total is 0.0.
		assertFalse(History.unsettledTransactionExist(db));
		assertEquals(0.0, History.totalAmountForSale(db), 0);
		// Amounts are powers of two, so any total shows which rows it counted.
		row("void", "void", "approved", "0", d, "4.00");
		row("cash", "cash", "approved", "0", d, "8.00");
		row("failedPay", "pay", "approved", "5", d, "16.00");
		row("settledPay", "pay", "settled", "0", d, "32.00");
		// Approved voids and cash count as nothing left to settle.
		assertFalse(History.unsettledTransactionExist(db));
		row("pay", "pay", "approved", "0", d, "100.00");
		row("refund", "refund", "approved", "0", d, "20.00");
		assertTrue(History.unsettledTransactionExist(db));

		// Refunds are added to the sale total, not taken off.
		assertEquals(120.0, History.totalAmountForSale(db), 0.001);
		// The voided total takes only the void row's 4, and the refunded total only the refund
		// row's 20.
		assertEquals(4.0, History.totalAmountVoided(db), 0.001);
		assertEquals(20.0, History.totalAmountRefunded(db), 0.001);

		// Settle-all moves the approved pay, refund and void rows with code "0" to settled, and
		// leaves cash and failed pays approved.
		assertTrue(History.settledAllTransaction(db));
		Map<String, String> s = read();
		assertEquals("settled/", s.get("pay"));
		assertEquals("settled/", s.get("refund"));
		assertEquals("settled/", s.get("void"));
		assertEquals("approved/", s.get("cash"));
		assertEquals("approved/", s.get("failedPay"));
		assertFalse(History.unsettledTransactionExist(db));
		assertEquals(0.0, History.totalAmountForSale(db), 0);
	}

	@Test
	public void voidRefundAndChargeSlipChangeOnlyTheMatchingRows() {
		String d = "2024-03-01 10:00:00";
		row("A", "pay", "approved", "0", d, "5.00");
		// Two rows share reference A, which read() would collapse, so this part counts rows by
		// reference, type, status and charge-slip flag instead.
		row("A", "refund", "settled", "0", d, "5.00");
		row("B", "pay", "approved", "0", d, "5.00");
		assertTrue(History.voidTransaction(db, "A"));
		assertTrue(History.updateChargeSlipStatus(db, "B", "1"));
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (History h : History.initWithCursor(DBModel.getInstance(RuntimeEnvironment.getApplication()).getHistory())) {
			String key = h.transaction_ref + ":" + h.type + ":" + h.status + ":" + h.requireChargeSlip;
			// Counting each composite key makes a duplicated row show as 2 rather than pass
			// unnoticed.
			counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
		}
		// Every row of the reference is voided, whatever its type or status.
		assertEquals(1, (int) counts.get("A:pay:voided:"));
		assertEquals(1, (int) counts.get("A:refund:voided:"));
		assertEquals(1, (int) counts.get("B:pay:approved:1"));

		// Starts the refund part from an empty table.
		db.execSQL("DELETE FROM history");
		row("settledPay", "pay", "settled", "0", d, "5.00");
		row("approvedPay", "pay", "approved", "0", d, "5.00");
		row("failedPay", "pay", "settled", "5", d, "5.00");
		row("settledRefund", "refund", "settled", "0", d, "5.00");
		for (String ref : new String[]{"settledPay", "approvedPay", "failedPay", "settledRefund"}) {
			// Each call returns true even where nothing changes: only the settled pay with code
			// "0" becomes refunded, and the approved pay, failed pay and settled refund keep their
			// status.
			assertTrue(History.refundTransaction(db, ref));
		}
		row("cash", "cash", "settled", "0", d, "12.00");
		row("cashOtherAmount", "cash", "settled", "0", d, "13.00");
		row("cashOtherDate", "cash", "settled", "0", "2024-03-01 10:00:01", "12.00");
		row("paySameDate", "pay", "settled", "0", d, "12.00");
		// Date and amount must both match: only the cash row equal in both becomes refunded. A
		// different amount, a date one second later, or a pay with the same date and amount all
		// stay settled.
		assertTrue(History.cashRefundTransaction(db, d, "12.00"));
		Map<String, String> s = read();
		assertEquals("refunded/", s.get("settledPay"));
		assertEquals("approved/", s.get("approvedPay"));
		assertEquals("settled/", s.get("failedPay"));
		assertEquals("settled/", s.get("settledRefund"));
		assertEquals("refunded/", s.get("cash"));
		assertEquals("settled/", s.get("cashOtherAmount"));
		assertEquals("settled/", s.get("cashOtherDate"));
		assertEquals("settled/", s.get("paySameDate"));
	}

	@Test
	public void deleteHistoryKeepsOnlySuccessfulOpenPays() {
		String d = "2024-03-01 10:00:00";
		row("approvedPay", "pay", "approved", "0", d, "1.00");
		row("refundedPay", "pay", "refunded", "0", d, "1.00");
		row("settledPay", "pay", "settled", "0", d, "1.00");
		row("voidedPay", "pay", "voided", "0", d, "1.00");
		row("failedPay", "pay", "approved", "5", d, "1.00");
		row("noCodePay", "pay", "declined", "", d, "1.00");
		row("refund", "refund", "approved", "0", d, "1.00");
		row("void", "void", "approved", "0", d, "1.00");
		row("cash", "cash", "approved", "0", d, "1.00");
		// Only pay rows with code "0" whose status is approved or refunded survive; settled,
		// voided, failed, code-less pays and the refund, void and cash rows are removed.
		assertTrue(History.deleteHistory(db));
		Map<String, String> s = read();
		assertEquals(2, s.size());
		assertTrue(s.containsKey("approvedPay"));
		assertTrue(s.containsKey("refundedPay"));
	}

	@Test
	public void statementsReportFailureWithoutAHistoryTable() {
		// Each statement runs on the table-less database and must come back as false or 0 instead
		// of throwing.
		SQLiteDatabase empty = emptyDatabase();
		assertFalse(new History().saveToDB(empty));
		assertFalse(History.deleteHistory(empty));
		assertFalse(History.settledAutoTransaction(empty, 15));
		assertFalse(History.settledAutoTransaction(empty, "2024-03-01 12:00:00 +0000"));
		assertFalse(History.settledAllTransaction(empty));
		assertFalse(History.unsettledTransactionExist(empty));
		assertFalse(History.updateChargeSlipStatus(empty, "A", "1"));
		assertFalse(History.voidTransaction(empty, "A"));
		assertFalse(History.refundTransaction(empty, "A"));
		assertFalse(History.cashRefundTransaction(empty, "d", "1.00"));
		assertEquals(0.0, History.totalAmountForSale(empty) + History.totalAmountVoided(empty)
				+ History.totalAmountRefunded(empty), 0);
	}

	@Test
	public void parcelledCopyKeepsTheCertificate() {
		History h = new History();
		h.tc = "tc-v";
		h.local_mid = "1";
		Parcel p = Parcel.obtain();
		h.writeToParcel(p, 0);
		// Rewinds to the start, or createFromParcel would read from the end of the written data.
		p.setDataPosition(0);
		History copy = (History) History.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals("tc-v", copy.tc);
		assertEquals("1", copy.local_mid);
	}
}
