/*
 * Wraps the FGAccountList singleton behind a lazily created instance of its own. verifyFgsPin does
 * not return its outcome. It writes it into the shared RequestState before calling
 * VelsafenController.onFgsPinVerified, so the controller must read it there. addAccount reports
 * through callbacks on the activity.
 */
package com.velsafen.sdk;

import android.app.Activity;

import com.fgsecure.auth.FGAccount;
import com.fgsecure.auth.FGAccountList;

/**
 * Fgsecure gives the SDK and the app the accounts of the sign-in service library: it signs staff accounts
 * in and turns a staff PIN into the one-time code that the SDK's requests carry.
 */
public class Fgsecure {

	private static Fgsecure instance;

	public static Fgsecure getInstance() {
		if (instance == null) {
			instance = new Fgsecure();
		}
		return instance;
	}

	/**
	 * Asks for the one-time code of the selected account with the PIN. The code goes to
	 * RequestState.fgsPasscode ("" when refused) and the error code to RequestState.fgsErrorCode; then
	 * VelsafenController goes on with the task that waits for it. Runs on a background thread.
	 */
	public void verifyFgsPin(String pin) {
		FGAccountList accounts = FGAccountList.getInstance();
		FGAccount account = accounts.getAccountWithIndex(SdkState.fgsAccountIndex);
		// A missing account at SdkState.fgsAccountIndex and a refused PIN both leave code null.
		String code = account == null ? null : account.getPasscode(pin);
		RequestState session = RequestState.getInstance();
		session.fgsPasscode = code == null ? "" : code;
		// The error code is 0 on success; otherwise it is the library's last error.
		session.fgsErrorCode = code == null ? accounts.getLastError() : 0;
		VelsafenController.getInstance().onFgsPinVerified();
	}

	/**
	 * Signs an account in; the activity, a LinkDeviceInterfaceListener, hears the outcome.
	 */
	public void addAccount(Activity activity, String name, String fgsId, String pin) {
		// The cast throws ClassCastException if the activity does not implement
		// LinkDeviceInterfaceListener, and no account is added.
		LinkDeviceInterfaceListener listener = (LinkDeviceInterfaceListener) activity;
		int result = FGAccountList.getInstance().addAccount(name, fgsId, pin);
		// Zero from addAccount means success; any other value is passed on as the error code.
		if (result == 0) {
			listener.onReceiveAddAccountSuccessful();
		} else {
			listener.onReceiveAddFailed(result);
		}
	}

	public int getNumberOfAccounts() {
		return FGAccountList.getInstance().getNumberOfAccounts();
	}
}
