/*
 * Runs a device-linking request off the main thread and hands the parsed reply to a listener on
 * the main thread. The constructor loads the supplied map into the shared RequestState singleton
 * and fetches SettingsStore. doInBackground builds form fields and a signing query from
 * merchantId, deviceId, fgsPasscode and the stored user name, waits, then posts through
 * FormPoster.sendRequest. onPostExecute parses a non-empty reply and resets RequestState, or
 * builds a fixed two-entry map when the reply is null or empty.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class LinkDeviceTask extends AsyncTask {
	private final int retryCount = 3;
	/**
	 * Used as a pause before the request, not as a connection timeout.
	 */
	private final int timeoutMillis = 10000;

	/**
	 * A shared singleton rather than a per-task copy: the constructor loads into it and
	 * onPostExecute resets it.
	 */
	private RequestState requestData = RequestState.getInstance();
	private SettingsStore deviceIdentifier;
	private Context context;
	private LinkDeviceInterfaceListener listener;


	@Override
	protected final Object doInBackground(Object... arg0) {
		return doLinkRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String ret = (String) result;
		super.onPostExecute(ret);
		// Turns null into an empty string, so a failed post and an empty reply both take the
		// fallback branch.
		if (ret == null)
			ret = "";

		if (!TextUtils.isEmpty(ret)) {
			ret = ret.trim();

			HashMap<String, String> result2 = ConfigUtils.parseParams(ret);

			// Reset happens only when a reply arrived; after an empty reply the loaded data stays
			// in place.
			requestData.reset();

			listener.onReceiveLinkDeviceResult(result2);

		} else {
			HashMap<String, String> result2 = new HashMap<String, String>();

			result2.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			result2.put(AesCipher.decrypt(""), AesCipher.decrypt(""));

			listener.onReceiveLinkDeviceResult(result2);
		}

	}

	public LinkDeviceTask(Activity context, LinkDeviceInterfaceListener listener,
		 HashMap<String, String> dataToLoad
	) {
		requestData.loadFrom(dataToLoad);

		this.context = context;
		this.listener = listener;

		deviceIdentifier = SettingsStore.getInstance(this.context);
	}

	private String doLinkRequest() {
		String url = SdkState.apiPath;

		// Concatenates the values sent as fields, with separators between them; FormPoster later
		// appends its token and signs the result.
		String secretKey = AesCipher.decrypt("");
		secretKey += requestData.merchantId;
		secretKey += AesCipher.decrypt("");
		secretKey += AesCipher.decrypt("");
		secretKey += requestData.deviceId;
		secretKey += AesCipher.decrypt("");
		secretKey += requestData.fgsPasscode;
		secretKey += AesCipher.decrypt("");
		secretKey += deviceIdentifier.getUserName();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(AesCipher.decrypt(""), requestData.merchantId));
		params.add(new BasicNameValuePair(AesCipher.decrypt(""), requestData.deviceId));
		params.add(new BasicNameValuePair(AesCipher.decrypt(""), requestData.fgsPasscode));
		params.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));

		// The user-name field is sent only when the stored name differs, ignoring case, from a
		// fixed value, yet the name always goes into the signing query.
		if (!deviceIdentifier.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
			params.add(new BasicNameValuePair(AesCipher.decrypt(""),
					deviceIdentifier.getUserName()));

		String response = "";
		try {
			// Blocks the background thread for 10000 ms before posting; an interrupt only cuts the
			// wait short.
			Thread.sleep(timeoutMillis);
		} catch (Exception e) {
		}  
		response = FormPoster.sendRequest(context, url, params, secretKey);
		return response;

	}
}
