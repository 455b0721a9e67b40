/*
 * Stand-in for the fgsecure sign-in service library's FGAccount (the library is not available here): an
 * account signed in on this device. The stand-in list holds none, so none is ever made.
 */
package com.fgsecure.auth;

public class FGAccount {

	private FGAccount() {
	}

	public String getName() {
		return null;
	}

	/**
	 * The one-time code of this account for the given PIN, or null when the service refuses it.
	 */
	public String getPasscode(String pin) {
		return null;
	}
}
