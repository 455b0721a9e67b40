/*
 * Two callbacks: one takes the settlement result map, the other an integer error code from the PIN
 * check.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the result of a settlement.
 */
public interface SettlementInterfaceListener {

	void onReceiveSettlementResponse(HashMap<String, String> result);

	void onReceiveFailedVerifyFgsPin(int errorCode);
}
