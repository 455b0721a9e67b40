/*
 * Looks up one user's info by user id and nonce, both read from the constructor's map under
 * decrypted keys. The background post sends both as integers in a JSON body to SdkState.serverUrl
 * plus a decrypted path, with a parameter string of nonce then user id. On the UI thread the
 * reply's status and message are read, and a UserInfo is built from a nested object only when the
 * status matches a decrypted value. The result always goes to VelsafenController.onUserInfoResult.
 */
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
	private String userId;
	private String nonce;
	
	private String sendUserInfoRequest()
	{
		String endpointUrl = (new StringBuilder(String.valueOf(SdkState.serverUrl))).append(AesCipher.decrypt("")).toString();
		String nonceParam = (new StringBuilder(AesCipher.decrypt(""))).append(nonce).toString();
		String query = (new StringBuilder(String.valueOf(nonceParam))).append(AesCipher.decrypt("")).append(userId).toString();
		(new StringBuilder(String.valueOf(endpointUrl))).append(AesCipher.decrypt("")).append(query).toString();
		JSONObject params = new JSONObject();

		try {
			// If nonce is not an integer, the throw skips the user id put as well.
			params.put(AesCipher.decrypt(""), Integer.valueOf(nonce));
			params.put(AesCipher.decrypt(""), Integer.valueOf(userId));
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return HttpPoster.postSignedJsonDefault(this.context, endpointUrl, params, query);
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
				// A missing or malformed nested object leaves userInfo null, while status and
				// message are still reported.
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
		this.userId = params.get(AesCipher.decrypt(""));
		this.nonce = params.get(AesCipher.decrypt(""));
	}
}
