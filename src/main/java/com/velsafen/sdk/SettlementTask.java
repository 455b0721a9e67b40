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
	private SettingsStore2 session;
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
		super.onPostExecute((String) result);
		session.reset();

		HashMap<String, String> toReturn = SecurityHelper.parseParams(response);
		
		if (toReturn != null) {
			if (!toReturn.containsKey(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt("")) || !toReturn.containsKey(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""))) {
				toReturn.put(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""), GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
				toReturn.put(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""), GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
			} else {
				toReturn.get(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
				toReturn.get(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
			}
			
			this.listener.onReceiveSettlementResponse(toReturn);
		}
	}

	// constructor
	public SettlementTask(final Context ctx,
			final SettlementInterfaceListener listener, final HashMap<String, String> settleParams) {
		this.context = ctx;
		this.listener = listener;
		this.session = SettingsStore2.getInstance();
		this.session.reset();
		this.session.loadFrom(settleParams);
		this.helper = SettingsStore.getInstance(this.context);
	}

	// sends the settlement request and keeps the trimmed response
	private String submitSettlement() {
		
		String apiPath = SdkState.apiPath;
			
		String SettleAmt = MagTekCardReader$TextDecryptor.decryptString("");
				
		String myParams = MagTekCardReader$TextDecryptor.decryptString("") + this.session.accountKey
				+ MagTekCardReader$TextDecryptor.decryptString("") + SettleAmt
				+ MagTekCardReader$TextDecryptor.decryptString("") + this.helper.getUserName();
		
		if(!VelsafenInterface.getInstance().isMerchantCode(this.context))
		{
			myParams += MagTekCardReader$TextDecryptor.decryptString("") + this.session.merchantKey;
		}
		
		String debugStr = apiPath + MagTekCardReader$TextDecryptor.decryptString("") + myParams;
		
		List<NameValuePair> nvPairs = new ArrayList<NameValuePair>();
		nvPairs.add(new BasicNameValuePair(MagTekCardReader$TextDecryptor.decryptString(""), this.session.accountKey));
		nvPairs.add(new BasicNameValuePair(MagTekCardReader$TextDecryptor.decryptString(""), SettleAmt));
		nvPairs.add(new BasicNameValuePair(MagTekCardReader$TextDecryptor.decryptString(""), this.helper.getUserName()));

		if(!VelsafenInterface.getInstance().isMerchantCode(this.context))
		{
			nvPairs.add(new BasicNameValuePair(MagTekCardReader$TextDecryptor.decryptString(""),this.session.merchantKey));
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
