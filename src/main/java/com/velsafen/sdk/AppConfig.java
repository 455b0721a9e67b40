/*
 * Holds one shared set of SDK settings as public, mutable fields, created with the defaults below
 * the first time getInstance is called. Callers read and write the fields on that one instance
 * directly.
 */
package com.velsafen.sdk;

import android.content.Context;

/**
 * The SDK's build settings: a single instance, created with its defaults on the first call.
 */
final class AppConfig {

	private static AppConfig instance;

	// debug flag, overridden by the stored properties; also required for a device to count as registered
	public boolean loggingEnabled = false;
	// take the configuration from the login response and start the sign-in service
	public boolean testMode = true;
	// chooses the default mode when the configuration is not taken from the login response
	public boolean secureMode = false;
	// delimited list of the supported readers when the configuration is not taken from the login response
	public String serverUrl = null;
	// leading and trailing card digits left unmasked
	public int unmaskedLeadingDigits = 4;
	public int unmaskedTrailingDigits = 4;

	/**
	 * The first call creates the instance, and every later call returns the same object, so a
	 * change to a field is seen by all callers.
	 */
	public static AppConfig getInstance(Context context) {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
}
