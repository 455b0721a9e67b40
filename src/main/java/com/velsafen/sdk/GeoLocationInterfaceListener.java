/*
 * One callback carrying an int code and no message text.
 */
package com.velsafen.sdk;

/**
 * Receives the error of the location check made before a transaction.
 */
public interface GeoLocationInterfaceListener {

	void onReceiveErrorMsg(int errorCode);
}
