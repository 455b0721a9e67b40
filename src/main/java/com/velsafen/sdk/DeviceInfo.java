/*
 * Wraps one entry of a device list; the constructor discards its JSON argument.
 */
package com.velsafen.sdk;

import org.json.JSONObject;

/**
 * A device of the merchant, as the server lists it. The app reads none of its values, so none are kept.
 */
public class DeviceInfo {

	public DeviceInfo(JSONObject deviceData) {
	}
}
