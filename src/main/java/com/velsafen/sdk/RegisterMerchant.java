/*
 * Posts the registration map as a flat JSON object with a 30000 timeout. It then chooses, on the
 * UI thread, which listener callback to call.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterMerchant sends a merchant's registration details and tells its listener whether the server
 * accepted them. CreateMerchant does the same at its own path.
 */
class RegisterMerchant extends AsyncTask<Object, Void, String> {
	private RegisterMerchantInterfaceListener listener;
	private HashMap<String, String> registration;
	private String path;

	public RegisterMerchant(Activity activity, RegisterMerchantInterfaceListener listener,
			HashMap<String, String> registration) {
		this(listener, registration, "merchant/register");
	}

	RegisterMerchant(RegisterMerchantInterfaceListener listener, HashMap<String, String> registration, String path) {
		this.listener = listener;
		this.registration = registration;
		this.path = path;
	}

	@Override
	protected String doInBackground(Object... params) {
		// Goes through HttpPoster.postJson rather than postSignedJsonDefault, so no Context is
		// needed.
		return HttpPoster.postJson(SdkState.serverUrl + path, new JSONObject(registration), 30000);
	}

	@Override
	protected void onPostExecute(String response) {
		String status = "";
		String message = "";
		try {
			JSONObject json = new JSONObject(response == null ? "" : response);
			status = json.getString("status");
			message = json.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only status "0" is success. A null or unparsable reply leaves status empty, and the
		// failure callback then gets an empty message.
		if (status.equals("0")) {
			listener.onReceiveSuccessResult(message);
		} else {
			listener.onReceiveFailResult(message);
		}
	}
}
