/*
 * Callback contract for network work: NETWORK_ codes 0 to 4 describe connection outcomes,
 * alongside hooks for a parsed transaction response, a failed PIN check status and PSE responses
 * for AID selection.
 */
package com.velsafen.sdk;

import java.util.HashMap;
import java.util.List;

public interface NetworkTaskInterfaceListener {
	public static final int NETWORK_CONNECTED = 0;
	public static final int NETWORK_NOT_CONNECTED = 1;
	public static final int NETWORK_TIMEOUT = 2;
	public static final int NETWORK_CLOSE_WITH_ERROR = 3;
	public static final int NETWORK_CLOSE_AFTER_COMPLETE = 4;
	
	public void onReceiveNetworkStatus(int networkStatus);
	public void onReceiveParsedTransactionResponse(HashMap<String, String> p);
	public void onReceiveFailedVerifyFgsPin(final int status);
	public void onReceiveSelectAIDCommand(final List<String> pseResponse);
}
