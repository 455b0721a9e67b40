/*
 * Posts the nonce to the device/users path, as a JSON integer and as a DeviceNonce query. Then,
 * for status "0" only, it turns each element of data.users into a UserInfo. onLinkedUsersResult is
 * always called, with null users for any other status or an unparsable reply.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetUsersLinkedWithDevice asks the server for the users linked with this device and hands them to
 * {@link VelsafenController}.
 */
final class GetUsersLinkedWithDevice extends AsyncTask
{
	private Context context;
	private String nonce;

	public GetUsersLinkedWithDevice(Context context, String nonce)
	{
		this.context = context;
		this.nonce = nonce;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String endpointUrl = SdkState.serverUrl + "device/users";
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
		ArrayList<UserInfo> users = null;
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
			users = parseUsers(response);

		VelsafenController.getInstance().onLinkedUsersResult(status, message, users);
	}

	private static ArrayList<UserInfo> parseUsers(JSONObject response)
	{
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();

		try {
			// A missing data or users field gives an empty list. A failing element stops the loop,
			// but earlier users are kept.
			JSONArray userArray = response.getJSONObject("data").getJSONArray("users");
			for(int i = 0; i < userArray.length(); ++i) {
				users.add(new UserInfo(userArray.getJSONObject(i)));
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return users;
	}
}
