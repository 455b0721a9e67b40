/*
 * Fetches the users linked to a nonce from the server on a background thread and passes the parsed
 * result to the controller singleton. doInBackground posts a JSON body to SdkState.serverUrl plus
 * a decrypted path. onPostExecute runs on the UI thread and reads the reply's status and message.
 * It builds UserInfo objects only when the status matches a decrypted value, and always reports to
 * VelsafenController.onLinkedUsersResult.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GetLinkedUsersTask extends AsyncTask
{
	private Context context;
	private SettingsStore settings;
	private final String endpoint;
	private String nonce;
	
	private String sendLinkedUsersRequest()
	{
		String endpointUrl = (new StringBuilder(String.valueOf(SdkState.serverUrl))).append(AesCipher.decrypt("")).toString();
		// This query string, a decrypted key followed by the nonce, is the last argument to
		// HttpPoster.postSignedJsonDefault alongside the JSON body.
		String query = (new StringBuilder(AesCipher.decrypt(""))).append(nonce).toString();
		(new StringBuilder(String.valueOf(endpointUrl))).append(AesCipher.decrypt("")).append(query).toString();
		JSONObject params = new JSONObject();

		try {
			// If nonce is not a decimal integer, Integer.valueOf throws NumberFormatException,
			// which is only printed, so the request still goes out without this field.
			params.put(AesCipher.decrypt(""), Integer.valueOf(nonce));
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
		return this.sendLinkedUsersRequest();
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		ArrayList<UserInfo> users = null;
		JSONObject response = null;
		String responseBody = (String)result;
		super.onPostExecute(responseBody);
		
		// Status and message start empty, so a reply that fails to parse, or lacks either key,
		// still reaches the controller with blank strings and a null user list.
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
			users = parseUserList(response);

		VelsafenController.getInstance().onLinkedUsersResult(status, message, users);
	}
	
	public GetLinkedUsersTask(Context context, String nonce)
	{
		super();
		this.endpoint = AesCipher.decrypt("");
		this.context = context;
		this.settings = SettingsStore.getInstance(context);
		this.nonce = nonce;
	}
	
	/**
	 * Reads the array nested under a decrypted object key and then a decrypted array key, and
	 * wraps each element in a UserInfo. A JSONException stops the loop and returns the users
	 * gathered so far, which may be an empty list.
	 */
	private static ArrayList<UserInfo> parseUserList(JSONObject responseChunk)
	{
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		
		try {
			JSONArray userArray = responseChunk.getJSONObject(AesCipher.decrypt("")).getJSONArray(AesCipher.decrypt(""));
			userArray.toString(2);
			int i;
			for(i = 0; i < userArray.length(); ++i) {
				users.add(new UserInfo(userArray.getJSONObject(i)));
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		return users;
	}
}
