/*
 * Exactly one of the two methods is called per registration attempt.
 */
package com.velsafen.sdk;

/**
 * Receives the result of a merchant registration.
 */
public interface RegisterMerchantInterfaceListener {

	void onReceiveSuccessResult(String msg);

	void onReceiveFailResult(String msg);
}
