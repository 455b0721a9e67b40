package com.velsafen.sdk;

/**
 * Receives the result of creating a merchant.
 */
public interface CreateMerchantInterfaceListener {

	void onReceiveSuccessResult(String msg);

	void onReceiveFailResult(String msg);
}
