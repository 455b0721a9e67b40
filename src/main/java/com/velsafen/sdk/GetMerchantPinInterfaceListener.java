/*
 * The result is a single flag; no reason for rejection is given.
 */
package com.velsafen.sdk;

/**
 * Receives whether the merchant PIN was accepted.
 */
public interface GetMerchantPinInterfaceListener {

	void onReceivePinResult(boolean isValid);
}
