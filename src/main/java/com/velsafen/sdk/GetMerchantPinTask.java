/*
 * Requests a merchant PIN for a terminal over a form post and tells a listener whether any reply
 * came back. The constructor loads the shared RequestState singleton from the caller's params and
 * reads the merchant and terminal ids from them. doInBackground waits one second and then posts
 * five name-value pairs to SdkState.apiPath. onPostExecute treats any non-blank reply as success:
 * it stores a session token if the reply has one and resets RequestState before calling back with
 * true. A null or blank reply calls back with false.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * ASYNC TASKS 
 * 
 * THESE ARE ALL ASYNCTASKS WHICH PERFORM SIMPLE NETWORK TASKS
 *
 */

final class GetMerchantPinTask extends AsyncTask
{
	final private int retryCount;
	final private int delayMillis;
	private String terminalId;
	private String merchantId;
	private Context context;
	private SettingsStore deviceInfo;
	private RequestState session;
	private GetMerchantPinInterfaceListener listener;
	
	private String sendPinRequest()
	{
		String serverUrl = SdkState.apiPath;
		// The parameter string chains the session's merchant id, this task's terminal id, its
		// merchant id and the stored user name, each behind a decrypted prefix and in that order.
		// It is passed as the last argument to FormPoster.sendRequest.
		String mname = (new StringBuilder(AesCipher.decrypt(""))).append(session.merchantId).toString();
		String pinParams = (new StringBuilder(String.valueOf(mname))).append(AesCipher.decrypt("")).append(this.terminalId).append(AesCipher.decrypt("")).append(this.merchantId).toString();
		String signedParams = new StringBuilder(String.valueOf(pinParams)).append(AesCipher.decrypt("")).append(SettingsStore.getInstance(context).getUserName()).toString();
		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), session.merchantId));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), this.terminalId));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), this.merchantId));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), SettingsStore.getInstance(context).getUserName()));
		
		// short pause before the request is posted
		try {
			// delayMillis is set to 1000 in the constructor; an interrupt is swallowed and the
			// post goes ahead anyway.
			Thread.sleep(this.delayMillis);
		} catch(Exception e) {
			e.getMessage();
		}
		
		return FormPoster.sendRequest(this.context, serverUrl, nameValuePairs, signedParams);
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return this.sendPinRequest();
	}

	@Override
	protected final void onPostExecute(Object result) {
		String trimmed;
		String response = (String)result;
		super.onPostExecute(response);
		if(response == null) {
			trimmed = "";
		}
		else {
			trimmed = response.trim();
		}
		
		if(!TextUtils.isEmpty(trimmed)) {
			HashMap<String, String> responseParams = ConfigUtils.parseParams(trimmed);
			if(!TextUtils.isEmpty(responseParams.get(AesCipher.decrypt("")))) {
				// The token is stored only when present and non-empty, then removed from the
				// parsed map.
				this.deviceInfo.storeSessionToken(responseParams.get(AesCipher.decrypt("")));
				responseParams.remove(AesCipher.decrypt(""));
			}

			// RequestState comes from getInstance, so this reset clears the values loaded in the
			// constructor for every other holder of that singleton, not just this task.
			this.session.reset();
			this.listener.onReceivePinResult(true);
		}
		else {
			HashMap errorParams = new HashMap();
			errorParams.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			errorParams.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			this.listener.onReceivePinResult(false);
		}
	}

	public GetMerchantPinTask(Activity context, GetMerchantPinInterfaceListener listener, HashMap<String, String> params) {
		super();
		this.retryCount = 3;
		this.delayMillis = 1000;
		this.session = RequestState.getInstance();
		// loadFrom is applied to the shared singleton, not to state held by this task.
		this.session.loadFrom(params);
		this.context = context;
		this.listener = listener;
		this.deviceInfo = SettingsStore.getInstance(this.context);
		this.merchantId = params.get(AesCipher.decrypt(""));
		this.terminalId = params.get(AesCipher.decrypt(""));
	}
}
