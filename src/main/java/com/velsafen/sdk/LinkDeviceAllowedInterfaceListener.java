/*
 * The server's answer arrives as a string map, not a typed object.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives whether linking a device is allowed.
 */
public interface LinkDeviceAllowedInterfaceListener {

	void onReceiveLinkDeviceAllowed(HashMap<String, String> response);
}
