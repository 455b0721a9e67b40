/*
 * Holds mutable public fields shared across the SDK through one lazily created instance. Values
 * persist from one request to the next until reset clears them all to empty or zero. loadFrom
 * overwrites only the fields whose keys are present in the map.
 */
package com.velsafen.sdk;

import java.util.HashMap;

/**
 * The values of the request in progress, kept in memory: a single instance that the tasks load and reset.
 */
final class RequestState {

	private static RequestState instance;

	// sign-in one-time code or message, and the error code of a PIN check
	public String fgsPasscode = "";
	public int fgsErrorCode = 0;
	// last location as latitude and longitude, and its country code
	public String lastLocation = "";
	public String countryCode = "";
	// request values
	public String merchantId = "";
	public String accountKey = "";
	public String merchantKey = "";
	public String fgsUserId = "";
	public String deviceId = "";
	public String signature = "";
	// card swipe: name, masked number, KSN, cipher text, expiry year and month, track 1 length
	public String cardHolderName = "";
	public String maskedCardNumber = "";
	public String ksn = "";
	public String cipherText = "";
	public String expiryYear = "";
	public String expiryMonth = "";
	public int track1Length = 0;

	public static RequestState getInstance() {
		if (instance == null) {
			instance = new RequestState();
		}
		return instance;
	}

	public void reset() {
		fgsPasscode = "";
		fgsErrorCode = 0;
		lastLocation = "";
		countryCode = "";
		merchantId = "";
		accountKey = "";
		merchantKey = "";
		fgsUserId = "";
		deviceId = "";
		signature = "";
		cardHolderName = "";
		maskedCardNumber = "";
		ksn = "";
		cipherText = "";
		expiryYear = "";
		expiryMonth = "";
		track1Length = 0;
	}

	/**
	 * A key that is present with a null value stores null, not an empty string.
	 */
	public void loadFrom(HashMap<String, String> params) {
		// "mid" fills both merchantId and accountKey. merchantKey, the location fields, the card
		// fields and the passcode are never set here.
		if (params.containsKey("mid")) {
			merchantId = params.get("mid");
			accountKey = params.get("mid");
		}
		if (params.containsKey("fgs_user_id")) {
			fgsUserId = params.get("fgs_user_id");
		}
		if (params.containsKey("device_id")) {
			deviceId = params.get("device_id");
		}
		if (params.containsKey("signature")) {
			signature = params.get("signature");
		}
	}
}
