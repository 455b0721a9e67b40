/*
 * Callback contract for a card reader connection. State changes arrive through
 * onReceiveSerialStatus as one of the STATE_ codes. The other callbacks carry swipe, PIN block,
 * APDU, device and online-request data as strings or maps.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface SerialInterfaceListener {
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTED = 3; // now connected to a remote device
	/**
	 * The state codes cover 0 to 10 with no gaps, though they are declared out of numeric order.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CARDERROR=7;
	public static final int STATE_CARDREMOVED = 8;
	public static final int STATE_CANCEL=9;
	public static final int STATE_TIMEOUT=6;
	public static final int STATE_READY=4;
	public static final int STATE_ERROR=10;
	public static final int STATE_NO_EMV=5;

	void onReceiveMagSwipeResponse(HashMap<String, String> responseObject);

	void onReceiveNameConnectedDevice(String msg);

	void onReceiveSerialStatus(int state);

	void onReceiveAPDUResponse(String emvResponse);

	void onReceivePinBlockResponse(HashMap<String, String> pinBlockResponse);

	void onReceiveResponseReader(HashMap<String, String> pinBlockResponse);
	
	void onReceiveStatusResponse(String status); 
	
	void onReceiveDeviceAddress(String deviceData);
	
	void onReceiveRequestGoOnline(HashMap<String, String> responseTags,
			String responseData);
}
