/*
 * Checks Helper's static conversions of amounts between several forms and how they round and
 * limit: digits only, cents to display text, server decimals to display text, cents to a plain
 * decimal, totals of amount, tax and tip, the field limit, trimmed doubles and tax in cents. It
 * also checks card masking and conversions between zoned and device date strings.
 * Setting.amountDisplayFormat is static state that changes both the decimal form and the limit, so
 * each test leaves it null afterwards.
 */
package com.lanmenex.swiffpay.utils;

import com.lanmenex.swiffpay.model.Setting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Helper's amount forms (cents, plain decimal, display text) and dates, as their callers rely on
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@After
	public void resetFormat() {
		// The two-decimal assertions rely on this field being null. If the "#,##0" set by the
		// zero-decimal test were left in place, their results would depend on the order in which
		// JUnit runs the tests.
		Setting.amountDisplayFormat = null;
	}

	@Test
	public void amountsRoundTripBetweenCentsDecimalAndDisplay() {
		// Every non-digit goes, so any form turns back into cents for Long.parseLong.
		assertEquals("123456", Helper.removeSeparator("1,234.56"));
		// Letters and spaces are removed along with the separators, and null gives an empty string
		// instead of throwing.
		assertEquals("150", Helper.removeSeparator("USD 1.50"));
		assertEquals("", Helper.removeSeparator(null));

		// Cents to display; already formatted text and empty input as callers pass them.
		assertEquals("1,234.56", Helper.formatNumberToCurrency("123456", "USD"));
		// Text that already holds separators is treated as formatted and comes back unchanged, not
		// read again as cents.
		assertEquals("1,234.56", Helper.formatNumberToCurrency("1,234.56", "USD"));
		assertEquals("8.25", Helper.formatNumberToCurrency("8.25", "USD"));
		// Digits alone count as cents, so 5 becomes 0.05 and, above, 123456 becomes 1,234.56.
		assertEquals("0.05", Helper.formatNumberToCurrency("5", "USD"));
		// Empty input gives a zero amount instead of failing to parse.
		assertEquals("0.00", Helper.formatNumberToCurrency("", "USD"));
		// JPY has no decimal part, so 1234 is shown as whole units, with grouping only.
		assertEquals("1,234", Helper.formatNumberToCurrency("1234", "JPY"));

		// A decimal from the server (or display text) to display; null for an absent map key.
		assertEquals("1,234.50", Helper.formatNumberToCurrencyDisplay("1234.5", "USD", true));
		assertEquals("1,234.50", Helper.formatNumberToCurrencyDisplay("1,234.50", "USD", true));
		assertEquals("1,234", Helper.formatNumberToCurrencyDisplay("1234", "JPY", true));
		assertEquals("", Helper.formatNumberToCurrencyDisplay(null, "USD", true));
		// Text that is not a number passes through unchanged.
		assertEquals("n/a", Helper.formatNumberToCurrencyDisplay("n/a", "USD", true));

		// Cents to the plain decimal sent as tax_amount/tip: no grouping.
		assertEquals("1.50", Helper.formatNumberWithDecimal("150"));
		assertEquals("0.00", Helper.formatNumberWithDecimal("0"));
		// No grouping is applied, so 1234567 cents gives 12345.67, not 12,345.67.
		assertEquals("12345.67", Helper.formatNumberWithDecimal("1234567"));

		// Any form to cents without leading zeros; empty stays empty so the tip is left out.
		assertEquals("50", Helper.processAmount("0.50"));
		assertEquals("123456", Helper.processAmount("1,234.56"));
		assertEquals("", Helper.processAmount(null));
		// The 1000 cents are added to 1.50 and 0.70, each read as cents: 1000 + 150 + 70 = 1220.
		assertEquals("1220", Helper.processTotalAmount("1000", "1.50", "0.70"));
		// Empty and null parts add nothing to the amount.
		assertEquals("1000", Helper.processTotalAmount("1000", "", null));

		// Eight digits of cents is the most the amount field takes.
		assertFalse(Helper.isAmountExceed("99999999"));
		// 100000000 has nine digits. The formatted 1,000,000.00 also counts as nine digits once
		// its separators are removed.
		assertTrue(Helper.isAmountExceed("100000000"));
		assertTrue(Helper.isAmountExceed("1,000,000.00"));

		// Trailing zeros of the double are dropped: 8.50 gives 8.5 and 7.0 gives 7.
		assertEquals("8.5", Helper.formatTrim(8.50, "USD"));
		assertEquals("7", Helper.formatTrim(7.0, "USD"));

		// Tax in cents for a rate of percent x 100, rounded half up.
		assertEquals(Long.valueOf(70), Helper.computeTaxInLong("1000", 700));
		// 1007 x 7% = 70.49 cents, which rounds down to 70. Below, 1008 x 7% = 70.56, which rounds
		// up to 71.
		assertEquals(Long.valueOf(70), Helper.computeTaxInLong("1007", 700));
		assertEquals(Long.valueOf(71), Helper.computeTaxInLong("1008", 700));
		// 50 x 1% = 0.5 cent, which rounds half up to 1.
		assertEquals(Long.valueOf(1), Helper.computeTaxInLong("50", 100));
		// "10.07" comes to 1007 cents, and 1007 x 8.5% = 85.595, which rounds to 86.
		assertEquals(Long.valueOf(86), Helper.computeTaxInLong("10.07", 850));
	}

	@Test
	public void zeroDecimalFormatChangesDecimalFormAndLimit() {
		// As activation sets it for a currency without minor unit.
		Setting.amountDisplayFormat = "#,##0";
		// With no decimals the value is whole units, so 150 stays 150 and is not shown as 1.50.
		assertEquals("150", Helper.formatNumberWithDecimal("150"));
		// The limit falls from eight digits to six: 999999 passes and 1000000 exceeds it.
		assertFalse(Helper.isAmountExceed("999999"));
		assertTrue(Helper.isAmountExceed("1000000"));
	}

	@Test
	public void cardNumbersKeepFirstAndLastFourDigits() {
		// getInstance is called only so that the PropertyFileSetting singleton exists with the
		// application before maskCCNum runs. Its result is unused.
		PropertyFileSetting.getInstance(RuntimeEnvironment.getApplication());
		// Sixteen digits keep the first four and the last four, and the eight in between become x.
		assertEquals("4111xxxxxxxx1111", Helper.maskCCNum("4111111111111111"));
		// Nine digits keep four at each end, so only one is masked.
		assertEquals("1234x6789", Helper.maskCCNum("123456789"));
		// Eight digits or fewer leave nothing between the two ends, so the number comes back
		// unchanged.
		assertEquals("12345678", Helper.maskCCNum("12345678"));
		assertNull(Helper.maskCCNum(null));
	}

	@Test
	public void deviceTimesShareOneSortableFormat() throws Exception {
		// Locale.US keeps the digits and the parsing independent of the JVM's default locale.
		SimpleDateFormat device = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		String now = Helper.getCurrentDeviceTime();
		// A two-second margin allows for the clock passing a second boundary between the call and
		// the check.
		assertTrue(Math.abs(device.parse(now).getTime() - System.currentTimeMillis()) < 2000);

		// The zoned form History and Setting build turns into the stored form in local time.
		long t = Helper.convertDateToMilSec("2024-03-01 12:00:00 +0200");
		// 12:00 at +0200 is 10:00 UTC on 2024-03-01, which is 1709287200000 ms after the epoch.
		assertEquals(1709287200000L, t);
		// formatDate shows the instant in the default time zone, as the device formatter does, so
		// the expected text is built with that formatter.
		assertEquals(device.format(new Date(t)), Helper.formatDate("2024-03-01 12:00:00 +0200"));
		String before = Helper.formatDate("2024-03-01 09:59:59 +0000");
		String after = Helper.formatDate("2024-03-01 10:00:00 +0000");
		// The form runs from the largest field to the smallest at fixed widths, so comparing the
		// strings orders them by time.
		assertTrue(before.compareTo(after) < 0);
		// Unparseable text comes back unchanged from formatDate and as 0 from convertDateToMilSec,
		// without throwing.
		assertEquals("bad", Helper.formatDate("bad"));
		assertEquals(0, Helper.convertDateToMilSec("bad"));
	}
}
