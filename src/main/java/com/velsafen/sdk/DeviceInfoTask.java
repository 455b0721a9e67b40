/*
 * Runs off the main thread: doInBackground posts the nonce to the device/list path, and
 * onPostExecute reads the reply on the UI thread. The nonce goes out twice, once as a JSON integer
 * in a signed body and once as raw text in the query. onDeviceListResult is always called, even
 * when the reply cannot be parsed.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceInfoTask asks the server for the devices of the merchant and hands them to
 * {@link VelsafenController}.
 */
final class DeviceInfoTask extends AsyncTask
{
	private Context context;
	private String nonce;

	public DeviceInfoTask(Context context, HashMap<String, String> requestData)
	{
		this.context = context;
		this.nonce = requestData.get("DeviceNonce");
	}

	@Override
	protected final Object doInBackground(Object... params) {
		String endpointUrl = SdkState.serverUrl + "device/list";
		String query = "DeviceNonce=" + nonce;
		JSONObject body = new JSONObject();

		try {
			// A nonce that is null or not a decimal integer throws NumberFormatException here. The
			// body is then posted empty, while the query still carries the raw text.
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
		ArrayList<DeviceInfo> devices = null;
		JSONObject response = null;
		String status = "";
		String message = "";

		try {
			// A null result is parsed as an empty string, which throws. Status then stays "", so
			// devices stays null.
			response = new JSONObject(result == null ? "" : (String)result);
			status = response.getString("status");
			message = response.getString("message");
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		// Only status "0" produces a list. Any other status, or an unparsable reply, reports null
		// devices.
		if(response != null && status.equals("0"))
			devices = parseDevices(response);

		VelsafenController.getInstance().onDeviceListResult(status, message, devices);
	}

	private static ArrayList<DeviceInfo> parseDevices(JSONObject response)
	{
		ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();

		try {
			// A missing data or devices field gives an empty list. A failing element stops the
			// loop, but the entries already added are kept.
			JSONArray deviceArray = response.getJSONObject("data").getJSONArray("devices");
			for(int i = 0; i < deviceArray.length(); ++i) {
				devices.add(new DeviceInfo(deviceArray.getJSONObject(i)));
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return devices;
	}
}
