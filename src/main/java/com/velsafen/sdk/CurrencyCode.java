/*
 * Maps an alphabetic code to its number through java.util.Currency, so "EUR" gives 978. A null or
 * unknown code makes it throw.
 */
package com.velsafen.sdk;

import java.util.Currency;

/**
 * Looks up the ISO 4217 numeric code of a currency.
 */
final class CurrencyCode {

	public static int getNumericCode(String currencyCode) {
		return Currency.getInstance(currencyCode).getNumericCode();
	}
}
