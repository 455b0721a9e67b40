/*
 * Posts the nonce to the device/user_ids path, as a JSON integer and as a DeviceNonce query. Then,
 * on the UI thread, it reads status and message and, for status "0" only, the data.user_ids array.
 * onLinkedUserIdsResult always runs and receives null ids unless the status was "0".
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetLinkedUserIdsTask asks the server for the ids of the users linked with this device and hands them to
 * {@link VelsafenController}.
 */
final class GetLinkedUserIdsTask extends AsyncTask
{
	private Context context;
	private String nonce;

	public GetLinkedUserIdsTask(Context context, String nonce)
	{
		this.context = context;
		this.nonce = nonce;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String endpointUrl = SdkState.serverUrl + "device/user_ids";
		String query = "DeviceNonce=" + nonce;
		JSONObject body = new JSONObject();

		try {
			// A null or non-numeric nonce leaves the body empty, while the query still carries the
			// text.
			body.put("DeviceNonce", Integer.valueOf(nonce));
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return HttpPoster.postSignedJsonDefault(this.context, endpointUrl, body, query);
	}

	@Override
	protected final void onPostExecute(Object result) {
		ArrayList<String> userIds = null;
		JSONObject response = null;
		String status = "";
		String message = "";

		try {
			// A null result becomes an empty string, fails to parse, and leaves status "".
			response = new JSONObject(result == null ? "" : (String)result);
			status = response.getString("status");
			message = response.getString("message");
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		if(response != null && status.equals("0"))
			userIds = parseUserIds(response);

		VelsafenController.getInstance().onLinkedUserIdsResult(status, message, userIds);
	}

	private static ArrayList<String> parseUserIds(JSONObject response)
	{
		ArrayList<String> userIds = new ArrayList<String>();

		try {
			// A missing data or user_ids field yields an empty list. A failing element stops the
			// loop, but earlier ids are kept.
			JSONArray idArray = response.getJSONObject("data").getJSONArray("user_ids");
			for(int i = 0; i < idArray.length(); ++i) {
				userIds.add(idArray.getString(i));
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return userIds;
	}
}
