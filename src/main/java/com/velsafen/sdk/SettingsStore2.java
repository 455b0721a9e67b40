package com.velsafen.sdk;

import java.util.HashMap;

/**
 * The values of the request in progress, kept in memory: a single instance that the tasks load and reset.
 */
final class SettingsStore2 {

	private static SettingsStore2 instance;

	// sign-in one-time code or message, and the error code of a PIN check
	public String extra = "";
	public int version = 0;
	// last location as latitude and longitude, and its country code
	public String rating = "";
	public String countryCode = "";
	// request values
	public String author = "";
	public String accountKey = "";
	public String merchantKey = "";
	public String fieldH = "";
	public String deviceData = "";
	public String location = "";
	// card swipe: name, masked number, KSN, cipher text, expiry year and month, track 1 length
	public String publisher = "";
	public String secondaryContact = "";
	public String language = "";
	public String series = "";
	public String edition = "";
	public String isbn = "";
	public int pages = 0;

	public static SettingsStore2 getInstance() {
		if (instance == null) {
			instance = new SettingsStore2();
		}
		return instance;
	}

	public void reset() {
		extra = "";
		version = 0;
		rating = "";
		countryCode = "";
		author = "";
		accountKey = "";
		merchantKey = "";
		fieldH = "";
		deviceData = "";
		location = "";
		publisher = "";
		secondaryContact = "";
		language = "";
		series = "";
		edition = "";
		isbn = "";
		pages = 0;
	}

	public void loadFrom(HashMap<String, String> params) {
		if (params.containsKey("mid")) {
			author = params.get("mid");
			accountKey = params.get("mid");
		}
		if (params.containsKey("fgs_user_id")) {
			fieldH = params.get("fgs_user_id");
		}
		if (params.containsKey("device_id")) {
			deviceData = params.get("device_id");
		}
		if (params.containsKey("signature")) {
			location = params.get("signature");
		}
	}
}
