/*
 * Callbacks a reader driver invokes; customer data arrives as a string array.
 */
package com.velsafen.sdk;

/**
 * Receives the status of the USB EMV reader (0 connected, 1 unreadable, 2 removed, 3 inserted, 4 disconnected)
 * and the customer data read from the card.
 */
public interface EMVReaderInterfaceListener {

	void onReceiveEMVReaderStatus(int status);

	void onReceiveCustomerData(String[] customerData);
}
