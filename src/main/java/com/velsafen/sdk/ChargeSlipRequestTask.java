package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 *  ChargeSlipRequestTask sends the charge slip request with the parameters
 * the server expects, and hands the parsed result to its listener.
 *
 */
final class ChargeSlipRequestTask extends AsyncTask {

    private ChargeSlipInterfaceListener chargeSlipListener;

    private RequestState session;

    private String invoiceNumber;

    private String referenceNumber;

    private String customerId;

    private String description;

    private final int retryCount = 3;

    private final int timeoutMillis = 1000;

    private Context context;

    private SettingsStore settings;

    /**
     * Loads the request values into the session and keeps the optional
     * fields for the background request.
     *
     * @param aContext    Context used to get the device settings
     * @param aListener   ChargeSlipInterfaceListener that receives the parsed response
     * @param aRequestMap HashMap with the parameters of the request
     */
    public ChargeSlipRequestTask(Context aContext,
                                 ChargeSlipInterfaceListener aListener,
                                 HashMap<String, String> aRequestMap) {

        session = RequestState.getInstance();

        session.loadFrom(aRequestMap);

        context = aContext;

        chargeSlipListener = aListener;

        referenceNumber = aRequestMap.get(AesCipher.decrypt(""));

        invoiceNumber = aRequestMap.get(AesCipher.decrypt(""));

        customerId = aRequestMap.get(AesCipher.decrypt(""));

        description = aRequestMap.get(AesCipher.decrypt(""));

        settings = SettingsStore.getInstance(context);

    }

    /**
     * Parses the server response, resets the session and passes the result
     * to the listener. An empty or missing response is replaced by a fallback map.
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

        if (!TextUtils.isEmpty(result)) {
            // if there was a response from the server, parse it into a HashMap
            HashMap<String, String> theMap = ConfigUtils.parseParams(result.trim());

            session.reset();

            // send data to the listener to have it be handled by the delegate (client)
            chargeSlipListener.onReceiveChargeSlipResult(theMap);
        } else {
            // if the server has sent an empty response, build a fallback map
            HashMap<String, String> theErrorMap = new HashMap<>();

            theErrorMap.put(AesCipher.decrypt(""),
                    AesCipher.decrypt(""));
            theErrorMap.put(AesCipher.decrypt(""),
                    AesCipher.decrypt(""));


            // pass it to the listener
            chargeSlipListener.onReceiveChargeSlipResult(theErrorMap);
        }
    }

    /**
     * Builds the digest and the request parameters, adding only the optional
     * fields that are set, and sends them through the FormPoster.
     *
     * @param aParams Object[] not used
     */
    @Override
    protected Object doInBackground(Object... aParams) {

        String theCallbackResponse = "";

        String theUrl = SdkState.apiPath;

        String theDigestValue = new StringBuilder(
                AesCipher.decrypt("")).
                append(session.merchantId)
                .append(AesCipher.decrypt(""))
                .append(AesCipher.decrypt(""))
                .append(VelsafenInterface.getInstance().getLastTransactionRef()).toString();

        if (!settings.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
            theDigestValue += AesCipher.decrypt("") + settings.
                    getUserName();

        if(!TextUtils.isEmpty(invoiceNumber))
            theDigestValue += AesCipher.decrypt("") + invoiceNumber;

        if(!TextUtils.isEmpty(referenceNumber))
            theDigestValue += AesCipher.decrypt("") + referenceNumber;

        if(!TextUtils.isEmpty(customerId))
            theDigestValue += AesCipher.decrypt("") +  customerId;

        if(!TextUtils.isEmpty(description))
            theDigestValue += AesCipher.decrypt("") + description;

        new StringBuilder(theUrl)
                .append(AesCipher.decrypt(""))
                .append(theDigestValue).toString();

        List<NameValuePair> theRequestBody = new ArrayList<>();
        theRequestBody.add(
                new BasicNameValuePair(AesCipher.decrypt(""),
                        VelsafenInterface.getInstance().getLastTransactionRef()));
        theRequestBody.add(
                new BasicNameValuePair(AesCipher.decrypt(""), session.merchantId));
        theRequestBody.add(
                new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));

        if(!TextUtils.isEmpty(invoiceNumber))
            theRequestBody.add(
                    new BasicNameValuePair(AesCipher.decrypt(""),invoiceNumber));

        if(!TextUtils.isEmpty(referenceNumber))
            theRequestBody.add(
                    new BasicNameValuePair(AesCipher.decrypt(""),referenceNumber));

        if(!TextUtils.isEmpty(customerId))
            theRequestBody.add(
                    new BasicNameValuePair(AesCipher.decrypt(""),customerId));

        if(!TextUtils.isEmpty(description))
            theRequestBody.add(
                    new BasicNameValuePair(AesCipher.decrypt(""),description));

        if(!settings.getUserName().equalsIgnoreCase(AesCipher.decrypt("")))
            theRequestBody.add(
                    new BasicNameValuePair(AesCipher.decrypt(""),settings.getUserName()));

        theCallbackResponse = FormPoster.sendRequest(context, theUrl,
                theRequestBody, theDigestValue);

        return theCallbackResponse;
    }
}
