/*
 * Stand-in for the MagTek SCRA card reader library's MagTekSCRA (the vendor library is not available here):
 * no reader is attached, so the device never connects, sends no messages and every card value is empty.
 */
package com.magtek.mobile.android.scra;

import android.os.Handler;

public class MagTekSCRA {

	private int deviceType;

	/**
	 * Handler ignored here, so no messages arrive; the MagTek library posts reader events to it.
	 */
	public MagTekSCRA(Handler handler) {
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceID(String deviceID) {
	}

	public void setConfigurationParams(String params) throws MTSCRAException {
	}

	public void setConfigurationXML(String xml) throws MTSCRAException {
	}

	public void openDevice() {
	}

	public void closeDevice() {
	}

	/**
	 * Fixed false in this stub; the MagTek library reports whether a reader is connected.
	 */
	public boolean isDeviceConnected() {
		return false;
	}

	public void clearBuffers() {
	}

	public String getResponseData() {
		return "";
	}

	public String getEncryptionStatus() {
		return "";
	}

	public String getSDKVersion() {
		return "";
	}

	public String getTrackDecodeStatus() {
		return "";
	}

	public String getKSN() {
		return "";
	}

	public String getTrack1() {
		return "";
	}

	public String getTrack2() {
		return "";
	}

	public String getTrack3() {
		return "";
	}

	public String getTrack1Masked() {
		return "";
	}

	public String getTrack2Masked() {
		return "";
	}

	public String getTrack3Masked() {
		return "";
	}

	public String getMagnePrint() {
		return "";
	}

	public String getMagnePrintStatus() {
		return "";
	}

	public String getCardIIN() {
		return "";
	}

	public String getCardName() {
		return "";
	}

	public String getCardLast4() {
		return "";
	}

	public String getCardExpDate() {
		return "";
	}

	public String getCardServiceCode() {
		return "";
	}

	public int getCardPANLength() {
		return 0;
	}

	public String getDeviceSerial() {
		return "";
	}

	public String getSessionID() {
		return "";
	}
}
