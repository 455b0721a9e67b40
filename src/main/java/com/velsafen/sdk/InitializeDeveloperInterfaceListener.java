/*
 * Three independent callbacks. The login result is a boxed Integer, and settings arrive with the
 * server's status and message strings.
 */
package com.velsafen.sdk;

/**
 * Receives the results of the developer initialisation: login, OS version check and merchant settings.
 */
public interface InitializeDeveloperInterfaceListener {

	void onReceiveUpdateOSVersionResult(String versionOs, String versionSdk);

	void onReceiveGetMerchantSettings(String status, String message, MerchantSettings merchantSettings);

	void onReceiveLoginServerResponse(Integer result);
}
