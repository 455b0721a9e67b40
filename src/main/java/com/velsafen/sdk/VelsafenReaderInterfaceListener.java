package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

public interface VelsafenReaderInterfaceListener {
	public static final int READER_READY 				= 0;
	public static final int READER_ERROR 				= 1;
	public static final int READER_OFF 					= 2;
	public static final int READER_SYNCH 				= 3;
	public static final int READER_TIMEOUT 				= 4;
	public static final int CARD_EXISTS 				= 5;		// Card present.
	public static final int CARD_NOT_EXISTS 			= 6;		// Card not present.
	public static final int BBPOS 						= 7;
	public static final int BBPOSError 					= 8;
	
	
	public static final int BBPOSBatteryLow				= 9;
	public static final int CHIP_ERROR		    		= 10;
	public static final int READER_SYNCH_FAIL		    = 11;
	
	/**
	 * Receive the reader status.
	 * @param status, the reader status, one of the VelsafenReaderInterfaceListener member constants
	 */
	void onReceiveReaderStatus(int status);
	
	/**
	 * Receive the device information of the reader.
	 * @param deviceInfo the device information as key-value pairs
	 */
	void onReceiveDeviceInfo(HashMap<String, String> deviceInfo);

	/**
	 * Called when the reader has read the card data.
	 * @param cardData the card data as key-value pairs
	 */
	void onReceiveResponseReadCard(HashMap<String, String> cardData);

	void onReceiveRequestTerminalTime();

	void onRequestFinalConfirm();

	/**
	 * Called when an application has to be selected.
	 * @param applications the applications available for selection
	 */
	void onRequestSelectApplication(ArrayList<String> applications);

	void onRequestServerConnectivity();

	/**
	 * Called with the result of an EMV transaction.
	 * @param transactionResult the result as key-value pairs
	 * @param message the accompanying message
	 */
	void onReceiveEmvTransactionResult(HashMap<String, String> transactionResult, String message);

	/**
	 * Called with the result of powering on the ICC.
	 * @param success whether powering on succeeded
	 * @param atrResponse the ATR
	 * @param desc the description
	 */
	void onReturnPowerOnIccResult(boolean success, String atrResponse, String desc);

	/**
	 * Called to request the online processing of a transaction.
	 * @param data the request data as key-value pairs
	 */
	void onRequestOnlineProcess(HashMap<String, String> data);

	void onRecieveBBPosAPDUCommand(String data);

	void onRequestPinEntry();

	void onReceiveSetAmount();

}
