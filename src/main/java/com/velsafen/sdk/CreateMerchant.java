package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CreateMerchant sends the details of a new merchant and tells its listener whether the server
 * created it.
 */
final class CreateMerchant extends AsyncTask<Object, Void, String> {
	private CreateMerchantInterfaceListener listener;
	private HashMap<String, String> merchant;

	public CreateMerchant(Activity activity, CreateMerchantInterfaceListener listener,
			HashMap<String, String> merchant) {
		this.listener = listener;
		this.merchant = merchant;
	}

	@Override
	protected String doInBackground(Object... params) {
		return HttpPoster.postJson(SdkState.serverUrl + "merchant/create", new JSONObject(merchant), 30000);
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
		if (status.equals("0")) {
			listener.onReceiveSuccessResult(message);
		} else {
			listener.onReceiveFailResult(message);
		}
	}
}
