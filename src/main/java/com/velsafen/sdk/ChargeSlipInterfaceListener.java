/*
 * A single callback that delivers a charge slip result as a map of string keys to string values.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the result of a charge slip request.
 */
public interface ChargeSlipInterfaceListener {

	void onReceiveChargeSlipResult(HashMap<String, String> result);
}
