/*
 * Posts a signature request to a server on a background thread and hands the server's reply to a
 * listener on the UI thread. The constructor loads the supplied parameters into the shared
 * RequestState singleton and pulls four optional values from the same map. doInBackground builds a
 * concatenated string from the merchant id, fixed pieces, the last transaction reference, the
 * optional user name, the extras and the signature. It passes that string and a matching list of
 * form pairs to FormPoster.sendRequest. onPostExecute turns a non-empty reply into a map, or an
 * empty one into an error map, and passes it to the listener.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Uses the raw AsyncTask form, so the parameter and result types are Object and the reply arrives
 * in onPostExecute as an Object.
 */
final class SendSignatureTask extends AsyncTask {

	private final int		RETRIES_DEFAULT	= 3;
	private final int		TIMEOUT_DEFAULT	= 1000;
	private final int		retryCount;

	private final int		timeoutMillis;

	private Context			context;
	private RequestState	signatureParams;
	private SendSignatureInterfaceListener	listener;
	private SettingsStore	deviceInfo;

	private String			extraValueOne;
	private String			extraValueTwo;
	private String			extraValueThree;
	private String			extraValueFour;

	public SendSignatureTask(Context context, SendSignatureInterfaceListener listener,
							HashMap<String, String> parameters) {
		// The constructor always assigns these defaults, so every task has a retry count of 3 and
		// a timeout of 1000.
		retryCount = RETRIES_DEFAULT;
		timeoutMillis = TIMEOUT_DEFAULT;

		// Load the parameters onto the singleton

		signatureParams = RequestState.getInstance();
		// The singleton is shared state: it is cleared only when a non-empty reply arrives, so a
		// failed send leaves the loaded values in place.
		signatureParams.loadFrom(parameters);
		this.context = context;
		this.listener = listener;

		// A key missing from the map gives null here, and TextUtils.isEmpty later treats null as
		// empty, so that extra is skipped.
		extraValueOne = parameters.get(AesCipher.decrypt(""));
		extraValueTwo = parameters.get(AesCipher.decrypt(""));
		extraValueThree = parameters.get(AesCipher.decrypt(""));
		extraValueFour = parameters.get(AesCipher.decrypt(""));
		
		deviceInfo = SettingsStore.getInstance(context);
	}

	// doInBackground() - The main body of the thread
	@Override
	protected Object doInBackground(Object... unused) {
		// Endpoint the request is posted to

		String postURL = SdkState.apiPath;

		// Build the string that is sent along with the parameters

		String bcryptString = AesCipher.decrypt("");
		// Merchant id and signature are read from the singleton when the task runs, not when it is
		// constructed.
		String merchantId = signatureParams.merchantId;

		bcryptString += merchantId;

		String authKey = AesCipher.decrypt("");
		bcryptString += authKey;

		String amount = AesCipher.decrypt("");
		bcryptString += amount;
		String lastTranRef = VelsafenInterface.getInstance().getLastTransactionRef();
		bcryptString += lastTranRef;

		// The user name is added, behind its own prefix, only when it differs from a fixed value,
		// ignoring case.
		if (!deviceInfo.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
			bcryptString += AesCipher.decrypt("") + deviceInfo.getUserName();

		// Each extra is appended with its own prefix and only when non-empty, in the fixed order
		// one to four.
		if (!TextUtils.isEmpty(
				extraValueOne))
			bcryptString += AesCipher.decrypt("") + extraValueOne;

		if (!TextUtils.isEmpty(
				extraValueTwo))
			bcryptString += AesCipher.decrypt("") + (extraValueTwo);

		if (!TextUtils.isEmpty(
				extraValueThree))
			bcryptString += AesCipher.decrypt("") + (extraValueThree);

		if (!TextUtils.isEmpty(
				extraValueFour))
			bcryptString += AesCipher.decrypt("") + (extraValueFour);

		String signature = signatureParams.signature;
		bcryptString += AesCipher.decrypt("") + signature;

		String HttpBaseString = postURL + AesCipher.decrypt("") + bcryptString;

		// Parameters sent with the post request

		List nameValuePairs = new ArrayList<>();

		// These four pairs are always sent; the extras and the user name that follow use the same
		// conditions as the concatenated string.
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""),
				VelsafenInterface.getInstance().getLastTransactionRef()));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), merchantId));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));
		nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), signature));
	
		if (!TextUtils.isEmpty(
				extraValueOne))
			nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), extraValueOne));
		if (!TextUtils.isEmpty(
				extraValueTwo))
			nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), extraValueTwo));
		if (!TextUtils.isEmpty(
				extraValueThree))
			nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), extraValueThree));
		if (!TextUtils.isEmpty(
				extraValueFour))
			nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), extraValueFour));
		if (!deviceInfo.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
			nameValuePairs.add(new BasicNameValuePair(AesCipher.decrypt(""), deviceInfo.getUserName()));

		// The reply string becomes the task result that AsyncTask delivers to onPostExecute.
		String postResult = FormPoster
				.sendRequest(context, postURL, nameValuePairs, bcryptString);

		return postResult;
	}

	// doInBackground runs on a thread so no actions or events can happen on
	// the UI thread until this executes onPostExecute which run on the UI
	// thread. postResult is the string that we got back from the post
	// if it is not empty

	@Override
	protected void onPostExecute(Object postResult) {
		super.onPostExecute(postResult);

		// A null reply is turned into an empty string, so toString cannot fail and the error
		// branch is taken.
		if (postResult == null) {
			postResult = "";
		}

		final String resultText = postResult.toString();

		if (!TextUtils.isEmpty(resultText)) {
			HashMap<String, String> result = ConfigUtils.parseParams(resultText.trim());

			// clear stored fields
			signatureParams.reset();
			// post the data
			listener.onReceiveSendSignatureResult(result);
		}
		else {
			// Empty response, so report an error
			HashMap<String, String> result = new HashMap<String, String>();
			// On an empty reply the listener still gets a map, one with two fixed entries, rather
			// than null.
			result.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
			result.put(AesCipher.decrypt(""), AesCipher.decrypt(""));

			// post the error
			listener.onReceiveSendSignatureResult(result);
		}
	}

}
