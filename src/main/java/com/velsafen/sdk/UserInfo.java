/*
 * Fills a user record from a server JSON reply in one of two shapes. When a decrypted marker key
 * is present, most fields come from a nested object, and userid and fgsid come from the top level.
 * Otherwise only the first name, last name and user id are read, all from the top level. A missing
 * key or wrong type stops parsing at that point, leaving later fields null or false.
 */
package com.velsafen.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
 	public String email;
    public String firstname;
    public String sms;
    public String fgsid;
    public String userid;
    public boolean isblock;
    public String terminalsubid;
    public String lastname;
    public String sendInfoVia;
	
	public UserInfo(JSONObject fullData) {
		try {
			if (fullData.has(AesCipher.decrypt("")))
	        {
	            JSONObject userData = fullData.getJSONObject(AesCipher.decrypt(""));
	            this.email = userData.getString(AesCipher.decrypt(""));
	            this.firstname = userData.getString(AesCipher.decrypt(""));
	            // org.json's getBoolean also accepts the strings "true" and "false",
	            // case-insensitively.
	            this.isblock = userData.getBoolean(AesCipher.decrypt(""));
	            this.lastname = userData.getString(AesCipher.decrypt(""));
	            this.sms = userData.getString(AesCipher.decrypt(""));
	            this.sendInfoVia = userData.getString(AesCipher.decrypt(""));
	            this.terminalsubid = userData.getString(AesCipher.decrypt(""));
	            this.userid = fullData.getString(AesCipher.decrypt(""));
	            this.fgsid = fullData.getString(AesCipher.decrypt(""));
	            String userStr = String.valueOf(this.isblock);
	        }
	        else
	        {
	            this.firstname  = fullData.getString(AesCipher.decrypt(""));
	            this.lastname   = fullData.getString(AesCipher.decrypt(""));
	            this.userid  = fullData.getString(AesCipher.decrypt(""));
	        }
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
}
