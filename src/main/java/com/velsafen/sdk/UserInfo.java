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
			if (fullData.has(ReaderStrings.decryptString("")))
	        {
	            JSONObject userData = fullData.getJSONObject(ReaderStrings.decryptString(""));
	            this.email = userData.getString(ReaderStrings.decryptString(""));
	            this.firstname = userData.getString(ReaderStrings.decryptString(""));
	            this.isblock = userData.getBoolean(ReaderStrings.decryptString(""));
	            this.lastname = userData.getString(ReaderStrings.decryptString(""));
	            this.sms = userData.getString(ReaderStrings.decryptString(""));
	            this.sendInfoVia = userData.getString(ReaderStrings.decryptString(""));
	            this.terminalsubid = userData.getString(ReaderStrings.decryptString(""));
	            this.userid = fullData.getString(ReaderStrings.decryptString(""));
	            this.fgsid = fullData.getString(ReaderStrings.decryptString(""));
	            String userStr = String.valueOf(this.isblock);
	        }
	        else
	        {
	            this.firstname  = fullData.getString(ReaderStrings.decryptString(""));
	            this.lastname   = fullData.getString(ReaderStrings.decryptString(""));
	            this.userid  = fullData.getString(ReaderStrings.decryptString(""));
	        }
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
}
