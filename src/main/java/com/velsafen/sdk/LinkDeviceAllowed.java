/*
 * Runs one background request that sends a user id and, when set, the stored user name to the
 * SDK's API path, then hands the parsed reply to a listener. Each constructor loads the caller's
 * map into requestData and takes the SettingsStore instance. execute then runs doInBackground off
 * the main thread and onPostExecute on it. The listener always gets a map: either parsed from a
 * non-empty reply, or a two-entry fallback when the reply is null or empty.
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

public class LinkDeviceAllowed extends AsyncTask<String, Integer, String> {
	@SuppressWarnings("unused")
	private final int retryCount = 3;
	@SuppressWarnings("unused")
	private final int retryDelayMillis = 1000;

	private LinkDeviceAllowedInterfaceListener listener;
	private Context context;

	private SettingsStore settings;
	private RequestState requestData = RequestState.getInstance();

	/**
	 * Both constructors do the same work; this one takes an Activity and keeps it as the Context.
	 */
	public LinkDeviceAllowed(Activity activity, LinkDeviceAllowedInterfaceListener listener, HashMap<String, String> requestChargeSlipData) {
		this.requestData.loadFrom(requestChargeSlipData);
		this.context = activity;
		this.listener = listener;
		this.settings = SettingsStore.getInstance(this.context);
	}
	
	public LinkDeviceAllowed(Context context, LinkDeviceAllowedInterfaceListener listener, HashMap<String, String> params) {
		this.requestData.loadFrom(params);
		this.context = context;
		this.listener = listener;
		this.settings = SettingsStore.getInstance(context);
	}

	@Override
	protected String doInBackground(String... params) {
		String requestUrl = SdkState.apiPath;
		String param = AesCipher.decrypt("");
		param += AesCipher.decrypt("");
		// fgsUserId is read here, when the task runs, so it reflects whatever requestData holds at
		// that moment rather than at construction.
		param += this.requestData.fgsUserId;
		if (!this.settings.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
			param += AesCipher.decrypt("")+ this.settings.getUserName();

		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair(AesCipher.decrypt(""), this.requestData.fgsUserId));
		nameValuePair.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));
		if (!this.settings.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
			nameValuePair.add(new BasicNameValuePair(AesCipher.decrypt(""), this.settings.getUserName()));
		try
		{
			// Waits one second before sending; an interruption is caught and the request still
			// goes out.
			Thread.sleep(1000);
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}

		// The concatenated string and the pair list are both passed on; a null return is turned
		// into an empty string in onPostExecute.
		String response = FormPoster.sendRequest(context, requestUrl, nameValuePair, param);
		return response;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if(result == null)
			result = "";

		// A reply of only whitespace passes this check and is trimmed to an empty string before
		// parsing.
		if (!TextUtils.isEmpty(result)) {
			HashMap<String, String> hashMap = ConfigUtils.parseParams(result.trim());

			listener.onReceiveLinkDeviceAllowed(hashMap);
		} else {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			hashMap.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			listener.onReceiveLinkDeviceAllowed(hashMap);
		}
	}
}
