package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * HttpFormRequestTask sends a request with the parameters the server expects,
 * and hands the parsed result to its listener.
 *
 */
final class HttpFormRequestTask extends AsyncTask {

    private RemoteKeySession resultListener;

    // store the merchant id
    private String merchantId;

    // store the terminal id
    private String terminalId;

    // store the authToken
    private String authToken;

    // store the sessionId
    private String sessionId;

    private Context context;

    /**
     * Parses the server response and passes it to the listener. An empty
     * or missing response is replaced by a fallback map.
     *
     * @param aObject Object the response string returned by doInBackground
     */
    @Override
    protected void onPostExecute(Object aObject) {

        String result = (String) aObject;
        super.onPostExecute(result);

        if (result == null) {
            result = "";
        }

        // if there was a response from the server, parse it into a HashMap
        if (!TextUtils.isEmpty(result)) {
            HashMap<String, String> theMap = ConfigUtils.parseParams(result.trim());

            // send data to the listener to have it be handled by the delegate (client)
            resultListener.storeValues(theMap);

        } else {

            // if the server has sent an empty response, build a fallback map
            HashMap<String, String> theErrorMap = new HashMap<String, String>();

            theErrorMap.put(AesCipher.decrypt(""), AesCipher.decrypt(""));
            theErrorMap.put(AesCipher.decrypt(""), AesCipher.decrypt(""));

            // pass it to the listener
            resultListener.storeValues(theErrorMap);
        }
    }

    /**
     * Keeps the listener and the request values for the background request.
     *
     * @param aContext    Context of the caller
     * @param aListener   RemoteKeySession that receives the parsed response
     * @param aRequestMap HashMap with the parameters of the request
     */
    public HttpFormRequestTask(Context aContext, RemoteKeySession aListener,
                               HashMap<String, String> aRequestMap) {

        // store the argument listener ( which is a delegate) to be called when the data is ready to be returned
        this.resultListener = aListener;

        this.context = aContext;

        aRequestMap.toString();

        // this only keeps values around to be passed onto the background request
        // if the value for merchant id from the request hashmap is non-empty, set it to merchantId
        if (!TextUtils.isEmpty(aRequestMap
                .get(AesCipher.decrypt("")))) {
            this.merchantId = aRequestMap.get(AesCipher.decrypt(""));
        }

        if (!TextUtils.isEmpty(aRequestMap
                .get(AesCipher.decrypt("")))) {
            this.terminalId = aRequestMap.get(AesCipher.decrypt(""));
        }

        if (!TextUtils.isEmpty(aRequestMap
                .get(AesCipher.decrypt("")))) {
            this.sessionId = aRequestMap.get(AesCipher.decrypt(""));
        }

        if (!TextUtils.isEmpty(aRequestMap
                .get(AesCipher.decrypt("")))) {
            this.authToken = aRequestMap.get(AesCipher.decrypt(""));
        }
    }

    /**
     * Builds the digest and the request parameters and sends them through
     * the FormPoster.
     *
     * @param aParams Object[] not used
     */
    @Override
    protected Object doInBackground(Object... aParams) {

        // create an empty object to store the result of the callback
        String theCallbackResponse = "";

        // the address of the API
        String theUrl = SdkState.apiPath;

        String theNonce = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));

        final String theDigestValue = new StringBuilder(
                AesCipher.decrypt(""))
                .append(AesCipher.decrypt(""))
                .append(merchantId)
                .append(AesCipher.decrypt(""))
                .append(terminalId)
                .append(AesCipher.decrypt(""))
                .append(sessionId)
                .append(AesCipher.decrypt(""))
                .append(theNonce)
                .append(AesCipher.decrypt(""))
                .append(authToken).toString();

        List<NameValuePair> body = new ArrayList<NameValuePair>();
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), merchantId));
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), terminalId));
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), sessionId));
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), theNonce));
        body.add(new BasicNameValuePair(AesCipher.decrypt(""), authToken));

        // grab the result of the FormPoster with the request, and store the server's response in the empty string created earlier
        theCallbackResponse = FormPoster.postFormWithTimeout(theUrl, body, 75000, theDigestValue);

        return theCallbackResponse;
    }
}
