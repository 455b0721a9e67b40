/*
 * Thin facade over ReaderVelsafenMagtek: the constructor builds the reader for an Activity and a
 * listener. Each method forwards one call: registerListen registers receivers, openDevice
 * connects, stopListen stops the reader and release destroys it.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.Handler;

import com.magtek.mobile.android.scra.MTSCRAException;

public class VelsafenMagtekReader {

	private Activity activity;
	private ReaderVelsafenMagtek reader;
	private VelsafenReaderInterfaceListener listener;
	public VelsafenMagtekReader(Activity activity,
			VelsafenReaderInterfaceListener listener, Handler mHandler)
			throws MTSCRAException {
		this.activity = activity;
		this.listener = listener;
		this.reader = new ReaderVelsafenMagtek(this.activity,this.listener);
	}

	public void registerListen() {
		reader.registerReceivers();
	}

	public void stopListen() {
		reader.stopReader();
	}

	public void release() {
		reader.destroy();
	}

	public void stopSwipeCard() {
	}

	public void startSwipeCard() {
	}

	public boolean isConnected() {
		return reader.isDeviceConnected();
	}

	public void setDeviceType(int deviceType) {
		reader.setDeviceType(deviceType);
	}

	public void setDeviceID(String deviceID) {
		reader.setDeviceId(deviceID);
	}

	public void openDevice() {
		reader.connectDevice();
	}

}
