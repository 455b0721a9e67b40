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
	private SettingsStore2 session;
	private GetMerchantPinInterfaceListener listener;
	
	private String sendPinRequest()
	{
		String serverUrl = SdkState.apiPath;
		String mname = (new StringBuilder(Text$GetFGSInterfaceListener.decode(""))).append(session.author).toString();
		String pinParams = (new StringBuilder(String.valueOf(mname))).append(Text$GetFGSInterfaceListener.decode("")).append(this.terminalId).append(Text$GetFGSInterfaceListener.decode("")).append(this.merchantId).toString();
		String signedParams = new StringBuilder(String.valueOf(pinParams)).append(Text$GetFGSInterfaceListener.decode("")).append(SettingsStore.getInstance(context).getUserName()).toString();
		List nameValuePairs = new ArrayList();
		nameValuePairs.add(new BasicNameValuePair(Text$GetFGSInterfaceListener.decode(""), session.author));
		nameValuePairs.add(new BasicNameValuePair(Text$GetFGSInterfaceListener.decode(""), Text$GetFGSInterfaceListener.decode("")));
		nameValuePairs.add(new BasicNameValuePair(Text$GetFGSInterfaceListener.decode(""), this.terminalId));
		nameValuePairs.add(new BasicNameValuePair(Text$GetFGSInterfaceListener.decode(""), this.merchantId));
		nameValuePairs.add(new BasicNameValuePair(Text$GetFGSInterfaceListener.decode(""), SettingsStore.getInstance(context).getUserName()));
		
		// short pause before the request is posted
		try {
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
			if(!TextUtils.isEmpty(responseParams.get(Text$GetFGSInterfaceListener.decode("")))) {
				this.deviceInfo.storeSessionToken(responseParams.get(Text$GetFGSInterfaceListener.decode("")));
				responseParams.remove(Text$GetFGSInterfaceListener.decode(""));
			}

			this.session.reset();
			this.listener.onReceivePinResult(true);
		}
		else {
			HashMap errorParams = new HashMap();
			errorParams.put(Text$GetFGSInterfaceListener.decode(""), Text$GetFGSInterfaceListener.decode(""));
			errorParams.put(Text$GetFGSInterfaceListener.decode(""), Text$GetFGSInterfaceListener.decode(""));
			this.listener.onReceivePinResult(false);
		}
	}

	public GetMerchantPinTask(Activity context, GetMerchantPinInterfaceListener listener, HashMap<String, String> params) {
		super();
		this.retryCount = 3;
		this.delayMillis = 1000;
		this.session = SettingsStore2.getInstance();
		this.session.loadFrom(params);
		this.context = context;
		this.listener = listener;
		this.deviceInfo = SettingsStore.getInstance(this.context);
		this.merchantId = params.get(StringDecryptor.decrypt(""));
		this.terminalId = params.get(StringDecryptor.decrypt(""));
	}
}
