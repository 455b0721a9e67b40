/*
 * Checks CurrencyFormatter.getGroupSeparator for a currency whose locale groups unlike the
 * default, one whose locales group like it, and a code no locale uses, which falls back to the
 * default locale.
 */
package com.velsafen.sdk;

import org.junit.Test;

import java.text.DecimalFormatSymbols;

import static org.junit.Assert.assertEquals;

/**
 * The group separator sent to the Bluetooth reader for a currency without minor unit: that of a
 * locale using the currency, else the default locale's.
 */
public class CurrencyFormatterTest {

	@Test
	public void separatorComesFromALocaleUsingTheCurrency() {
		// Iceland's krona is used only in is_IS, which groups with '.'; the default locale here groups with ','.
		assertEquals(',', DecimalFormatSymbols.getInstance().getGroupingSeparator());
		assertEquals('.', CurrencyFormatter.getGroupSeparator("ISK"));
		assertEquals(',', CurrencyFormatter.getGroupSeparator("JPY"));
		assertEquals(',', CurrencyFormatter.getGroupSeparator("XAU"));
	}
}
