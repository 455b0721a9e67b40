/*
 * One callback, which takes the outcome of a signature send as a map of string fields.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * Receives the result of sending a signature.
 */
public interface SendSignatureInterfaceListener {

	void onReceiveSendSignatureResult(HashMap<String, String> result);
}
