/*
 * Stand-in for the fgsecure sign-in service library's FGAccountList (the library is not available here):
 * the accounts signed in on this device. No account is signed in and no sign-in service is reached, so
 * adding an account is refused with -1, the library's failed-connection code.
 */
package com.fgsecure.auth;

import android.content.Context;

public class FGAccountList {

	private static FGAccountList instance;

	public static FGAccountList getInstance() {
		if (instance == null) {
			instance = new FGAccountList();
		}
		return instance;
	}

	/**
	 * Sets the address of the sign-in service.
	 */
	public void initialize(Context context, String serverUrl) {
	}

	public int getNumberOfAccounts() {
		return 0;
	}

	public FGAccount getAccountWithIndex(int index) {
		return null;
	}

	public int getSelectedAccountIndex() {
		return -1;
	}

	public void removeAccountWithIndex(int index) {
	}

	/**
	 * Signs an account in with its user id and PIN; returns 0 on success, else the error code.
	 */
	public int addAccount(String name, String userId, String pin) {
		return -1;
	}

	/**
	 * The error code of the last refused request.
	 */
	public int getLastError() {
		return -1;
	}
}
