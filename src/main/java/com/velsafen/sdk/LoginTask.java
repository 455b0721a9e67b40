/*
 * Posts login parameters in the background and turns the reply into an Integer status for the
 * listener. fetchLoginResponse signs a query from providerName and developerId, posts to a path
 * under baseUrl, URL-decodes the reply and passes it to applyLoginResult. That method writes
 * server paths into SdkState, then in test mode maps error codes or parses the reply into host,
 * auto-connect, payment, mode and verbose settings, and otherwise fills those fields from defaults
 * and AppConfig. It returns 0 only when providerName equals the expected value, then enables the
 * SDK and, in test mode, starts FGSInitializationTask.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

final class LoginTask extends AsyncTask {

	private final String tag = AesCipher.decrypt("");
	private Context context;
	private List<NameValuePair> params;
	private String expectedValue;
	private InitializeDeveloperInterfaceListener listener;

	private String baseUrl;
	private String providerName;
	private String developerId;
	private String fgsServerUrl;

	@Override
	protected final Object doInBackground(Object... arg0) {
		return fetchLoginResponse();
	}

	@Override
	protected final void onPostExecute(Object result) {
		// A null result reaches the listener unchanged and means fetchLoginResponse caught an
		// exception.
		Integer ret = (Integer) result;
		super.onPostExecute(ret);
		listener.onReceiveLoginServerResponse(ret);
	}

	/**
	 * In test mode context must be an Activity, because applyLoginResult casts it to start
	 * FGSInitializationTask.
	 */
	public LoginTask(Context context, List<NameValuePair> params, String expected,
			InitializeDeveloperInterfaceListener listener, String baseUrl, String providerName, String developerId, String fgsServerUrl) {
		this.params = params;
		this.context = context;
		this.expectedValue = expected;
		this.listener = listener;

		this.baseUrl = baseUrl;
		this.providerName = providerName;
		this.developerId = developerId;
		this.fgsServerUrl = fgsServerUrl;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	private Integer fetchLoginResponse() {
		Integer ret = null;
		String response;
		try {
			String secretKey = AesCipher.decrypt("");
			secretKey = secretKey + AesCipher.decrypt("") + providerName;
			secretKey = secretKey + AesCipher.decrypt("") + developerId;
			response = FormPoster.sendRequest(context,
					baseUrl + AesCipher.decrypt(""), params, secretKey);

			// A null response makes decode throw; the catch then yields a null result.
			response = new String(URLDecoder.decode(response));
			ret = applyLoginResult(response);

		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	private int applyLoginResult(String response) {
		int ret = 0;

		// save to constants
        SdkState.serverUrl = baseUrl;
		// The paths are saved before any check, so they change even when the login later fails.
		SdkState.apiPath = baseUrl + AesCipher.decrypt("");
		String provider = providerName;

		if (AppConfig.getInstance(null).testMode)
        {
			if(TextUtils.isEmpty(response))
			{
				// -5 matches the starting value of FormPoster.errorEmpty; the error-code strings
				// from FormPoster are matched next.
				return -5;
			}
			else if (response.equals(String.valueOf(FormPoster.errorConnection)))
			{
				return FormPoster.errorConnection;
			}
			else if (response.equals(String.valueOf(FormPoster.errorUnavailable)))
			{
				return FormPoster.errorUnavailable;
			}
			else
			{
				// parse response
				HashMap<String, String> result = ConfigUtils.parseParams(response);

				//parse configuration
				SdkState.hostName = result.get(AesCipher.decrypt(""));
				SdkState.apiBaseUrl = result.get(AesCipher.decrypt(""));

				// autoConnect changes only when the field is present; otherwise it keeps its
				// earlier value.
				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt("")))) {
					SdkState.autoConnect = result.get(AesCipher.decrypt("")).trim().equals(AesCipher.decrypt(""));
				}
				String defaultPayment = result.get(AesCipher.decrypt(""));
				if(!TextUtils.isEmpty(defaultPayment))
				{
					// The value is split on a separator into card number first and access token
					// second.
					String[] toks = defaultPayment.split(AesCipher.decrypt(""));
					SdkState.cardNumber = toks[0];
					SdkState.accessToken = toks[1];
				}
				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt(""))))
				{
					// When the field is missing or empty, a fixed default mode is used instead.
					SdkState.defaultMode = (String) result.get(AesCipher.decrypt(""));
				}
				else
				{
					SdkState.defaultMode = AesCipher.decrypt("");
				}
				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt("")))) {
					// Removes one substring, then splits the rest into a mutable list; verbose
					// becomes true when any of four fixed modes is in it.
					String supportedModes = ((String)(result.get(AesCipher.decrypt("")))).replace(AesCipher.decrypt(""), "");
					SdkState.supportedModes = new ArrayList<String>(Arrays.asList(supportedModes.split(AesCipher.decrypt(""))));
					for(int i = 0; i < SdkState.supportedModes.size(); i++)
					{
						SdkState.supportedModes.get(i);
					}

					if ((SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
							(SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
							(SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
							(SdkState.supportedModes.contains(AesCipher.decrypt("")))) {
						SdkState.verbose = true;
					} else {
						SdkState.verbose = false;
					}
				}
			}
		}
		else
		{
			// Outside test mode the reply is never read: fields are cleared or fixed, and the mode
			// list comes from AppConfig.serverUrl.
			SdkState.hostName = "";
			SdkState.apiBaseUrl = "";

			SdkState.autoConnect = true;

			SdkState.cardNumber = "";
			SdkState.accessToken = "";

			// The default mode depends only on AppConfig.secureMode here.
			SdkState.defaultMode = (AppConfig.getInstance(null).secureMode ? AesCipher.decrypt("") : AesCipher.decrypt(""));

			if (!TextUtils.isEmpty(AppConfig.getInstance(null).serverUrl)) {
				String supportedModes = ((String)(AppConfig.getInstance(null).serverUrl)).replace(AesCipher.decrypt(""), "");
				SdkState.supportedModes = new ArrayList<String>(Arrays.asList(supportedModes.split(AesCipher.decrypt(""))));
				for(int i = 0; i < SdkState.supportedModes.size(); i++)
				{
					SdkState.supportedModes.get(i);
				}

				if ((SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
						(SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
						(SdkState.supportedModes.contains(AesCipher.decrypt(""))) ||
						(SdkState.supportedModes.contains(AesCipher.decrypt("")))) {
					SdkState.verbose = true;
				} else {
					SdkState.verbose = false;
				}

			}
		}

		// In test mode the error returns above skip this check, so the provider fields are set
		// only after a parsed reply or outside test mode.
		if (provider.equals(expectedValue)) {
			SdkState.description = providerName;
			SdkState.reference = developerId;
			VelsafenInterface.getInstance().setProviderNameAndDeveloperId();
			SdkState.enabled = true;
            if (AppConfig.getInstance(null).testMode) {
                ConfigUtils.executeTask(new FGSInitializationTask((Activity) context, fgsServerUrl));
            }
		} else {
			// A mismatch yields -5, but the SdkState fields written above remain.
			ret = -5;
		}
		return ret;
	}

}
