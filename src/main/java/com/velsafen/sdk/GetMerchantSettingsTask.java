/*
 * Fetches settings for a merchant number and passes them to the listener given at construction.
 * The background step posts the merchant number and the stored user name as integers in a JSON
 * body to SdkState.serverUrl plus a decrypted path. The UI-thread step reads status and message
 * and builds MerchantSettings from a nested object only when the status matches a decrypted value.
 * It always calls onReceiveGetMerchantSettings, with null settings on any failure.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

final class GetMerchantSettingsTask extends AsyncTask
{
	private Context context;
	private final String endpoint;
	private String merchantNumber;
	private SettingsStore settings;
	private InitializeDeveloperInterfaceListener initListener;
	
	private String sendSettingsRequest()
	{
		String endpointUrl = (new StringBuilder(String.valueOf(SdkState.serverUrl))).append(AesCipher.decrypt("")).toString();
		String midParamString = (new StringBuilder(AesCipher.decrypt(""))).append(merchantNumber).toString();
		// The parameter string holds the merchant number, then the user name, each behind a
		// decrypted prefix, and goes to the poster with the body.
		String mNameUidParamString = (new StringBuilder(String.valueOf(midParamString))).append(AesCipher.decrypt("")).append(this.settings.getUserName()).toString();
		(new StringBuilder(String.valueOf(endpointUrl))).append(AesCipher.decrypt("")).append(mNameUidParamString).toString();
		JSONObject params = new JSONObject();

		try {
			// Both values must parse as decimal integers. If merchantNumber fails, the throw also
			// skips the user name put below, leaving the body empty.
			params.put(AesCipher.decrypt(""), Integer.valueOf(merchantNumber));
			params.put(AesCipher.decrypt(""), Integer.valueOf(settings.getUserName()));
		}
		catch(NumberFormatException e) {
			e.printStackTrace();
		}
		catch(JSONException e) {
			e.printStackTrace();
		}

		return HttpPoster.postSignedJsonDefault(this.context, endpointUrl, params, mNameUidParamString);
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return sendSettingsRequest();
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		MerchantSettings merchantSettings = null;
		JSONObject response = null;
		String responseBody = (String)result;
		super.onPostExecute(responseBody);
		
		String status = "";
		String message = "";
		
		try {
			response = new JSONObject(responseBody);
			status = response.getString(AesCipher.decrypt(""));
			message = response.getString(AesCipher.decrypt(""));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		if(response != null)
			response.toString();
		
		if(status.equals(AesCipher.decrypt("")))
		{
			try {
				merchantSettings = new MerchantSettings(response.getJSONObject(AesCipher.decrypt("")));
			}
			catch(Exception e) {
				e.printStackTrace();
				merchantSettings = null;
			}
		}
		
		this.initListener.onReceiveGetMerchantSettings(status, message, merchantSettings);
	}
	
	public GetMerchantSettingsTask(Context context, String merchantNumber, InitializeDeveloperInterfaceListener initListener)
	{
		super();
		this.endpoint = AesCipher.decrypt("");
		this.context = context;
		this.settings = SettingsStore.getInstance(context);
		this.merchantNumber = merchantNumber;
		this.initListener = initListener;
	}
}
