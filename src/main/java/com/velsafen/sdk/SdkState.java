/*
 * Holds process-wide SDK configuration and per-transaction values as static fields, read directly
 * by other classes, such as serverUrl and apiPath in the request tasks. The static initializer
 * fills the three required keys, the default and fallback modes and five supported modes from
 * decrypted strings. It sets enabled, autoConnect and verbose to true and mobileEnabled to false.
 */
package com.velsafen.sdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class SdkState
{
	/**
	 * Built with Arrays.asList, so the list is fixed-size: set works, but add and remove throw
	 * UnsupportedOperationException.
	 */
	protected static final List<String> requiredKeys;
	protected static String baseUrl = "";
	protected static String apiKey = "";
	protected static String merchantKey = "";
	public static String defaultMode;
	public static String readerType = "";
	public static Location lastLocation;
	public static String locationDescription = "";
	public static long lastUpdateTime = 0;
	public static String sessionId = "";
	public static int bufferSize = 128;
	public static String hostName = "";
	public static String apiBaseUrl = "";
	public static String serverUrl = "";
	public static String apiPath = "";
	public static String cardNumber = "";
	public static String accessToken = "";
	public static String merchantId = "";
	public static String orderId = "";
	public static Boolean mobileEnabled;
	public static String transactionId = "";
	public static String lastLinkStatus = "";
	public static String chargeSlipUid = "";
	public static String chargeSlipUserName = "";
	public static String reference = "";
	public static String description = "";
	public static Boolean enabled;
	public static int deviceNonce = 0;
	public static String fallbackMode;
	public static boolean autoConnect;
	public static ArrayList<String> supportedModes;
	public static int fgsAccountIndex = 0;
	public static boolean verbose;
	public static boolean verifyPin = false;
	
	static {
		List<String> keys = Arrays.asList(new String[] {AesCipher.decrypt(""), AesCipher.decrypt(""), AesCipher.decrypt("")});
		requiredKeys = keys;
		SdkState.mobileEnabled = Boolean.valueOf(false);
		SdkState.enabled = Boolean.valueOf(true);
		SdkState.defaultMode = AesCipher.decrypt("");
		SdkState.fallbackMode = AesCipher.decrypt("");
		SdkState.autoConnect = true;
		String[] modes = new String[5];
				modes[0] = AesCipher.decrypt("");
				modes[1] = AesCipher.decrypt("");
				modes[2] = AesCipher.decrypt("");
				modes[3] = AesCipher.decrypt("");
				modes[4] = AesCipher.decrypt("");
		// Wrapping the modes in a new ArrayList gives a resizable list, unlike the fixed-size one
		// behind requiredKeys.
		SdkState.supportedModes = new ArrayList<String>(Arrays.asList(modes));
		boolean verboseDefault = true;
		SdkState.verbose = verboseDefault;
	}
	
	SdkState()
	{
	}
}
