/*
 * Stand-in for the MagTek SCRA card reader library's MTSCRAException (the vendor library is not available
 * here): the checked exception of the reader calls.
 */
package com.magtek.mobile.android.scra;

public class MTSCRAException extends Exception {

	public MTSCRAException(String message) {
		super(message);
	}
}
