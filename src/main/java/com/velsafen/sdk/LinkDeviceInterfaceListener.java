/*
 * Fgsecure.addAccount casts the calling activity to this type, so that activity must implement it
 * to receive the success or failure callback.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the results of linking a device and adding a sign-in account.
 */
public interface LinkDeviceInterfaceListener {

	void onReceiveLinkDeviceResult(HashMap<String, String> response);

	void onReceiveFailedVerifyFgsPin(int errorCode);

	void onReceiveAddAccountSuccessful();

	void onReceiveAddFailed(int errorCode);

	void onReceiveFailedVerifyFgsLink(String responseMessage);
}
