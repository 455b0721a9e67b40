/*
 * Stand-in for the BBPOS EMV swipe reader library's EmvSwipeController (the vendor library is not available
 * here): the controller of an audio-jack EMV reader, with the listener interface and the enums the SDK uses.
 * No reader is attached, so no call reaches a reader and the listener is told so when audio starts.
 */
package com.bbpos.emvswipe;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvSwipeController {

	public enum EmvOption {
		START
	}

	public enum TransactionType {
		PAYMENT
	}

	/**
	 * Receives the events of the reader.
	 */
	public interface EmvSwipeControllerListener {

		void onNoDeviceDetected();

		void onReturnCheckCardResult(Hashtable<String, String> cardData);

		void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		void onRequestTerminalTime();

		void onRequestFinalConfirm();

		void onRequestSelectApplication(ArrayList<String> applications);

		void onRequestCheckServerConnectivity();

		void onRequestSetAmount();

		void onRequestPinEntry();

		void onRequestOnlineProcess(String tlv);

		void onReturnTransactionResult(String result, Hashtable<String, String> data);

		void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr);

		void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu);
	}

	private EmvSwipeControllerListener listener;

	public EmvSwipeController(Context context, EmvSwipeControllerListener listener) {
		this.listener = listener;
	}

	public void startAudio() {
		listener.onNoDeviceDetected();
	}

	public void stopAudio() {
	}

	public void checkCard() {
	}

	public void startEmv(EmvOption option) {
	}

	public void sendTerminalTime(String terminalTime) {
	}

	public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
	}

	public void selectApplication(int index) {
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
	}

	public void sendPinEntryResult(String pin) {
	}

	public void bypassPinEntry() {
	}

	public void cancelPinEntry() {
	}

	public void sendServerConnectivity(boolean isConnected) {
	}

	public void sendOnlineProcessResult(String tlv) {
	}

	public void resetEmvSwipeController() {
	}

	public void getDeviceInfo() {
	}

	public void powerOnIcc() {
	}

	public void powerOffIcc() {
	}

	public void sendApduWithPkcs7Padding(String apdu) {
	}
}
