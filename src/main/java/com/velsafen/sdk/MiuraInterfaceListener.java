/*
 * Callback contract for a card reader link, with STATE_ codes 0 to 8 for connection and card
 * events, and hooks that deliver swipe, reader, PIN block, AID, go-online and device name or
 * address results.
 */
package com.velsafen.sdk;

import java.util.HashMap;
import java.util.LinkedHashMap;

public interface MiuraInterfaceListener {	
	public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_READY = 4;    
    public static final int STATE_NO_EMV = 5;
    public static final int STATE_CHIP_ERROR = 6;
    public static final int STATE_USER_CANCELLED = 7;
    public static final int STATE_CARD_REMOVED = 8;
	
	public void onReceiveMiuraStatus(int status);
	public void onReceiveMagSwipeResponse(HashMap<String,String> magSwipeResponse);
	public void onReceiveResponseReader(HashMap<String,String> response);
	public void onReceivePinBlockResponse(HashMap<String,String> pinBlockResponse);
	/**
	 * A LinkedHashMap keeps the AIDs in the order they were inserted.
	 */
	public void onReceiveSelectAIDs(LinkedHashMap<String,String> aidsResponse);
	public void onReceiveNameConnectedDevice(String name);
	public void onReceiveDeviceAddress(String address);
	public void onReceiveRequestGoOnline(HashMap<String,String> response, String keyMap);
	public void onReceiveSW(String response);
}
