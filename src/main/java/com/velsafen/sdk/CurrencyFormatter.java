/*
 * Picks a grouping separator by scanning the available locales for the first whose country
 * currency matches the code.
 */
package com.velsafen.sdk;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

/**
 * Finds how amounts of a currency are written.
 */
final class CurrencyFormatter {

	/**
	 * The grouping separator of the first locale that uses the currency, or of the default locale
	 * when none does.
	 */
	public static char getGroupSeparator(String currencyCode) {
		// The result depends on the order of getAvailableLocales, so when two locales share a
		// currency but use different separators, whichever comes first wins. A null code never
		// matches and falls through to the default.
		for (Locale locale : Locale.getAvailableLocales()) {
			try {
				if (Currency.getInstance(locale).getCurrencyCode().equals(currencyCode)) {
					return DecimalFormatSymbols.getInstance(locale).getGroupingSeparator();
				}
			} catch (Exception e) {
				// a locale without a country has no currency
			}
		}
		return DecimalFormatSymbols.getInstance().getGroupingSeparator();
	}
}
