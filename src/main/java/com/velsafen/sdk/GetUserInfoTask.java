package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class GetUserInfoTask extends AsyncTask
{
	private Context context;
	private final String endpoint;
	private String accountId;
	private String deviceId;
	
	private String sendUserInfoRequest()
	{
		String endpointUrl = (new StringBuilder(String.valueOf(SdkState.serverUrl))).append(AesCipher.decrypt("")).toString();
		String midParamString = (new StringBuilder(AesCipher.decrypt(""))).append(deviceId).toString();
		String mNameUidParamString = (new StringBuilder(String.valueOf(midParamString))).append(AesCipher.decrypt("")).append(accountId).toString();
		(new StringBuilder(String.valueOf(endpointUrl))).append(AesCipher.decrypt("")).append(mNameUidParamString).toString();
		JSONObject params = new JSONObject();

		try {
			params.put(AesCipher.decrypt(""), Integer.valueOf(deviceId));
			params.put(AesCipher.decrypt(""), Integer.valueOf(accountId));
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return HttpPoster.postSignedJsonDefault(this.context, endpointUrl, params, mNameUidParamString);
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return sendUserInfoRequest();
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		UserInfo userInfo = null;
		JSONObject response = null;
		String responseBody = (String)result;
		super.onPostExecute(responseBody);
		
		String status = "";
		String message = "";
		
		try {
			response = new JSONObject(responseBody);
			status = response.getString(AesCipher.decrypt(""));
			message = response.getString(AesCipher.decrypt(""));
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		if(response != null)
			response.toString();
		
		if(status.equals(AesCipher.decrypt("")))
		{
			try {
				userInfo = new UserInfo(response.getJSONObject(AesCipher.decrypt("")));
			}
			catch(JSONException e) {
				e.printStackTrace();
				userInfo = null;
			}
		}
		
		VelsafenController.getInstance().onUserInfoResult(status, message, userInfo);
	}
	
	public GetUserInfoTask(Context context, HashMap<String, String> params)
	{
		super();
		this.endpoint = AesCipher.decrypt("");
		this.context = context;
		this.accountId = params.get(AesCipher.decrypt(""));
		this.deviceId = params.get(AesCipher.decrypt(""));
	}
}
