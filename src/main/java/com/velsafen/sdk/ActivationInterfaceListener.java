/*
 * Callback that receives an activation response as a map of string keys to string values.
 */
package com.velsafen.sdk;

import java.util.HashMap;

public interface ActivationInterfaceListener {
	public void onReceiveActivationResponse(HashMap<String, String> response);
}
