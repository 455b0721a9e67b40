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
		Integer ret = (Integer) result;
		super.onPostExecute(ret);
		listener.onReceiveLoginServerResponse(ret);
	}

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
        Constants.serverUrl = baseUrl;
		Constants.apiPath = baseUrl + AesCipher.decrypt("");
		String provider = providerName;

		if (AppConfig.getInstance(null).testMode)
        {
			if(TextUtils.isEmpty(response))
			{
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
				Constants.hostName = result.get(AesCipher.decrypt(""));
				Constants.apiBaseUrl = result.get(AesCipher.decrypt(""));

				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt("")))) {
					Constants.autoConnect = result.get(AesCipher.decrypt("")).trim().equals(AesCipher.decrypt(""));
				}
				String defaultPayment = result.get(AesCipher.decrypt(""));
				if(!TextUtils.isEmpty(defaultPayment))
				{
					String[] toks = defaultPayment.split(AesCipher.decrypt(""));
					Constants.cardNumber = toks[0];
					Constants.accessToken = toks[1];
				}
				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt(""))))
				{
					Constants.defaultMode = (String) result.get(AesCipher.decrypt(""));
				}
				else
				{
					Constants.defaultMode = AesCipher.decrypt("");
				}
				if (!TextUtils.isEmpty(result.get(AesCipher.decrypt("")))) {
					String supportedModes = ((String)(result.get(AesCipher.decrypt("")))).replace(AesCipher.decrypt(""), "");
					Constants.supportedModes = new ArrayList<String>(Arrays.asList(supportedModes.split(AesCipher.decrypt(""))));
					for(int i = 0; i < Constants.supportedModes.size(); i++)
					{
						Constants.supportedModes.get(i);
					}

					if ((Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
							(Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
							(Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
							(Constants.supportedModes.contains(AesCipher.decrypt("")))) {
						Constants.verbose = true;
					} else {
						Constants.verbose = false;
					}
				}
			}
		}
		else
		{
			Constants.hostName = "";
			Constants.apiBaseUrl = "";

			Constants.autoConnect = true;

			Constants.cardNumber = "";
			Constants.accessToken = "";

			Constants.defaultMode = (AppConfig.getInstance(null).secureMode ? AesCipher.decrypt("") : AesCipher.decrypt(""));

			if (!TextUtils.isEmpty(AppConfig.getInstance(null).serverUrl)) {
				String supportedModes = ((String)(AppConfig.getInstance(null).serverUrl)).replace(AesCipher.decrypt(""), "");
				Constants.supportedModes = new ArrayList<String>(Arrays.asList(supportedModes.split(AesCipher.decrypt(""))));
				for(int i = 0; i < Constants.supportedModes.size(); i++)
				{
					Constants.supportedModes.get(i);
				}

				if ((Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
						(Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
						(Constants.supportedModes.contains(AesCipher.decrypt(""))) ||
						(Constants.supportedModes.contains(AesCipher.decrypt("")))) {
					Constants.verbose = true;
				} else {
					Constants.verbose = false;
				}

			}
		}

		if (provider.equals(expectedValue)) {
			Constants.description = providerName;
			Constants.reference = developerId;
			VelsafenInterface.getInstance().setProviderNameAndDeveloperId();
			Constants.enabled = true;
            if (AppConfig.getInstance(null).testMode) {
                ConfigUtils.executeTask(new FGSInitializationTask((Activity) context, fgsServerUrl));
            }
		} else {
			ret = -5;
		}
		return ret;
	}

}
