/*
 * Adapts the BBPOS EmvSwipeController callbacks to VelsafenReaderInterfaceListener, one call each;
 * the context and reader constructor arguments are not kept. Hashtables from the library are
 * copied into new HashMaps, and the online-process TLV is first decoded into a tag map.
 */
package com.velsafen.sdk;

import android.content.Context;

import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * VelsafenReaderEventTranslator passes the events of the BBPOS reader on to the
 * VelsafenReaderInterfaceListener.
 */
final class VelsafenReaderEventTranslator implements EmvSwipeController.EmvSwipeControllerListener {

	private VelsafenReaderInterfaceListener listener;

	public VelsafenReaderEventTranslator(Context context, VelsafenReaderInterfaceListener listener,
			VelsafenReader reader) {
		this.listener = listener;
	}

	@Override
	public void onNoDeviceDetected() {
		listener.onReceiveReaderStatus(VelsafenReaderInterfaceListener.READER_OFF);
	}

	@Override
	public void onReturnCheckCardResult(Hashtable<String, String> cardData) {
		// The copy gives the listener its own map, separate from the library's Hashtable.
		listener.onReceiveResponseReadCard(new HashMap<String, String>(cardData));
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		listener.onReceiveDeviceInfo(new HashMap<String, String>(deviceInfo));
	}

	@Override
	public void onRequestTerminalTime() {
		listener.onReceiveRequestTerminalTime();
	}

	@Override
	public void onRequestFinalConfirm() {
		listener.onRequestFinalConfirm();
	}

	@Override
	public void onRequestSelectApplication(ArrayList<String> applications) {
		listener.onRequestSelectApplication(applications);
	}

	@Override
	public void onRequestCheckServerConnectivity() {
		listener.onRequestServerConnectivity();
	}

	@Override
	public void onRequestSetAmount() {
		listener.onReceiveSetAmount();
	}

	@Override
	public void onRequestPinEntry() {
		listener.onRequestPinEntry();
	}

	@Override
	public void onRequestOnlineProcess(String tlv) {
		HashMap<String, String> data = new HashMap<String, String>();
		try {
			// The hex becomes bytes, and ResponseParser then flattens the TLV. If either step
			// throws, data keeps the empty map made above, so the listener always gets a map,
			// never null.
			data = ResponseParser.decode(ConfigUtils.hexToBytes(tlv));
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onRequestOnlineProcess(data);
	}

	@Override
	public void onReturnTransactionResult(String result, Hashtable<String, String> data) {
		// The listener takes the map first and the result string second, the reverse of this
		// callback's order.
		listener.onReceiveEmvTransactionResult(new HashMap<String, String>(data), result);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr) {
		listener.onReturnPowerOnIccResult(isSuccess, ksn, atr);
	}

	@Override
	public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
		// Only the APDU string is passed on; isSuccess is dropped.
		listener.onRecieveBBPosAPDUCommand(apdu);
	}
}
