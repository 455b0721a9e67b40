/*
 * Copies fields of a settings JSON object into public fields once, at construction.
 */
package com.velsafen.sdk;

import org.json.JSONObject;

/**
 * The merchant's settings from the server: reference field names and whether each is used,
 * and whether refund, void and void by another staff member are supported ("1" means supported).
 */
public class MerchantSettings {
	public String Ref1Name;
	public String Ref2Name;
	public String Ref3Name;
	public String Ref4Name;
	public String UseRef1;
	public String UseRef2;
	public String UseRef3;
	public String UseRef4;
	public boolean RefundSupported;
	public boolean VoidSupported;
	public boolean VoidByOtherStaff;

	public MerchantSettings(JSONObject settings) {
		// optString gives "" for a missing key, so an absent name or flag becomes an empty string
		// rather than null.
		Ref1Name = settings.optString("ref1_name");
		Ref2Name = settings.optString("ref2_name");
		Ref3Name = settings.optString("ref3_name");
		Ref4Name = settings.optString("ref4_name");
		UseRef1 = settings.optString("use_ref1");
		UseRef2 = settings.optString("use_ref2");
		UseRef3 = settings.optString("use_ref3");
		UseRef4 = settings.optString("use_ref4");
		// The value is trimmed first, so " 1 " counts as supported, while "true" or "2" does not.
		RefundSupported = settings.optString("refund_supported").trim().equals("1");
		VoidSupported = settings.optString("void_supported").trim().equals("1");
		VoidByOtherStaff = settings.optString("void_by_other_staff").trim().equals("1");
	}
}
