/*
 * The AsyncTask's background step copies the payment fields and adds the session's location. When
 * the device is activated with FGS, it also adds the passcode, then posts the fields as JSON with
 * a signed query string. The main-thread step turns the reply's JSON fields into a string map, or
 * into a fixed failure result, and passes it to the listener.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TransactionTask posts a card transaction, with the location and the one-time sign-in code of the
 * session, and hands the server's result to its listener.
 */
final class TransactionTask extends AsyncTask<Object, Void, String> {
	private Activity activity;
	private TransactionInterfaceListener listener;
	private HashMap<String, String> paymentData;

	public TransactionTask(Activity activity, TransactionInterfaceListener listener,
			HashMap<String, String> paymentData) {
		this.activity = activity;
		this.listener = listener;
		this.paymentData = paymentData;
	}

	@Override
	protected String doInBackground(Object... params) {
		// The TreeMap copy leaves the caller's map untouched and sorts the keys, so the query
		// lists the fields in key order.
		TreeMap<String, String> fields = new TreeMap<String, String>(paymentData);
		fields.put("location", RequestState.getInstance().lastLocation);
		if (VelsafenInterface.getInstance().isActivatedWithFGS(activity)) {
			fields.put("fgs_passcode", RequestState.getInstance().fgsPasscode);
		}

		// the query, the fields in key order, is only signed
		StringBuilder query = new StringBuilder();
		// Example: amount=10 and location=X give amount=10&location=X; keys and values are joined
		// as they are given.
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (query.length() > 0) {
				query.append("&");
			}
			query.append(field.getKey()).append("=").append(field.getValue());
		}

		return HttpPoster.postSignedJsonDefault(activity, SdkState.serverUrl + "transaction",
				new JSONObject(fields), query.toString());
	}

	@Override
	protected void onPostExecute(String response) {
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			// A null reply becomes "", which the JSONObject constructor rejects with a
			// JSONException, so it too reaches the fallback.
			JSONObject json = new JSONObject(TextUtils.isEmpty(response) ? "" : response);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// optString turns every value into text, so numbers and nested objects arrive as
				// strings.
				result.put(key, json.optString(key));
			}
		} catch (JSONException e) {
			// an empty or unreadable reply gets the fallback result
			result.put("transaction_response_code", "-1");
			result.put("transaction_message", "Unable to connect to the server");
		}
		listener.onReceiveTransactionResult(result);
	}
}
