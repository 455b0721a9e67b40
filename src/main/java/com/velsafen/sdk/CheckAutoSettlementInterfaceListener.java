/*
 * A single callback that delivers the auto settlement check's result as one string.
 */
package com.velsafen.sdk;

/**
 * Receives the result of the auto settlement check.
 */
public interface CheckAutoSettlementInterfaceListener {

	void onReceiveCheckAutoSettlement(String result);
}
