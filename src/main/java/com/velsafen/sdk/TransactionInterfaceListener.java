package com.velsafen.sdk;

import java.util.HashMap;

public interface TransactionInterfaceListener {
	
	/**
	 * Receive the result of the transaction.
	 * @param resultParams the result as key-value pairs
	 */
	void onReceiveTransactionResult(HashMap<String, String> resultParams);
	
	void onReceiveVerifyError(int errCode);

	void onReceiveFailedVerifyFgsPin(int errCode);

	void onReceivePassVerifyFgsPin(boolean isValid);
}
