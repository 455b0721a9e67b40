/*
 * A callback for a Bluetooth reader that receives decoded responses as a key-value map, the device
 * address and an integer status code.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the responses, address and status of a Bluetooth reader.
 */
public interface BluetoothInterfaceListener {

	void onReceiveBluetoothReaderResponse(HashMap<String, String> params);

	void onReceiveBTDeviceAddress(String address);

	void onReceiveBluetoothStatus(int status);
}
