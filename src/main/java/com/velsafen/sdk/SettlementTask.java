/*
 * Runs a settlement request off the UI thread and hands the parsed reply to a
 * SettlementInterfaceListener. The constructor resets the process-wide RequestState and loads it
 * from the given parameters. doInBackground posts the account key, amount, user name and, outside
 * merchant-code mode, the merchant key through FormPoster, keeping the trimmed reply.
 * onPostExecute resets the session, parses the reply and calls the listener only when parsing
 * returns a map.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class SettlementTask extends AsyncTask {

	private String response;
	private Context context;
	private RequestState session;
	private SettingsStore helper;
	private SettlementInterfaceListener listener;

	@Override
	// can use UI thread here
	protected final void onPreExecute() {
	}
	

	@Override
	// automatically done on worker thread (separate from UI thread)
	protected final Object doInBackground(final Object... args) {
		return submitSettlement();
	}

	@Override
	// can use UI thread here
	protected final void onPostExecute(final Object result) {
		super.onPostExecute(result);
		// The session is cleared before the listener runs, so its keys are no longer available
		// there.
		session.reset();

		HashMap<String, String> toReturn = ConfigUtils.parseParams(response);
		
		if (toReturn != null) {
			// If either expected key is absent, both are set to fixed values so the listener sees
			// both entries.
			if (!toReturn.containsKey(AesCipher.decrypt("")) || !toReturn.containsKey(AesCipher.decrypt(""))) {
				toReturn.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
				toReturn.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			} else {
				toReturn.get(AesCipher.decrypt(""));
				toReturn.get(AesCipher.decrypt(""));
			}
			
			this.listener.onReceiveSettlementResponse(toReturn);
		}
	}

	// constructor
	public SettlementTask(final Context ctx,
			final SettlementInterfaceListener listener, final HashMap<String, String> settleParams) {
		this.context = ctx;
		this.listener = listener;
		// Resetting and loading the singleton here replaces whatever request it held before.
		this.session = RequestState.getInstance();
		this.session.reset();
		this.session.loadFrom(settleParams);
		this.helper = SettingsStore.getInstance(this.context);
	}

	// sends the settlement request and keeps the trimmed response
	private String submitSettlement() {
		
		String apiPath = SdkState.apiPath;
			
		String SettleAmt = AesCipher.decrypt("");
				
		// myParams carries the same fields as nvPairs in string form and is passed to FormPoster
		// alongside them.
		String myParams = AesCipher.decrypt("") + this.session.accountKey
				+ AesCipher.decrypt("") + SettleAmt
				+ AesCipher.decrypt("") + this.helper.getUserName();
		
		if(!VelsafenInterface.getInstance().isMerchantCode(this.context))
		{
			myParams += AesCipher.decrypt("") + this.session.merchantKey;
		}
		
		String debugStr = apiPath + AesCipher.decrypt("") + myParams;
		
		List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
		nvPairs.add(new BasicNameValuePair(AesCipher.decrypt(""), this.session.accountKey));
		nvPairs.add(new BasicNameValuePair(AesCipher.decrypt(""), SettleAmt));
		nvPairs.add(new BasicNameValuePair(AesCipher.decrypt(""), this.helper.getUserName()));

		if(!VelsafenInterface.getInstance().isMerchantCode(this.context))
		{
			nvPairs.add(new BasicNameValuePair(AesCipher.decrypt(""),this.session.merchantKey));
		}

		try {			
			this.response = FormPoster.sendRequest(this.context, apiPath,
					nvPairs, myParams);
			this.response = this.response.trim();
		} catch (Exception ex) {
		}

		return null;
	}
}
