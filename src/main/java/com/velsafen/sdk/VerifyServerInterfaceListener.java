package com.velsafen.sdk;

/**
 * Receives the result of a server or session check (-8 to -11 on failure).
 */
public interface VerifyServerInterfaceListener {

	void onReceiveVerifyServerResponse(int responseCode);
}
