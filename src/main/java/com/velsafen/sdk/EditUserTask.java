/*
 * The constructor reads nine values from the map under keys given by AesCipher.decrypt.
 * buildRequest, run from doInBackground, joins them into a query string and a two-level JSON body
 * and sends both through HttpPoster.postSignedJsonDefault. The URL is the server root plus a
 * decrypted path, and the query travels as a separate argument. onPostExecute extracts a status
 * and a message and always ends in VelsafenController.onEditUserResult, even when parsing fails.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a request built from the given parameters in the background and hands the
 * server's reply to {@link VelsafenController}.
 */
final class EditUserTask extends AsyncTask {

    private Context context;
    private String deviceId;
    private String merchantId;
    private String userName;
    private boolean enabledFlag;
    private String token;
    private String amount;
    private String cardType;
    private String sessionKey;
    private String extraData;

    private final String requestTag = AesCipher.decrypt("");


    @Override
    protected final Object doInBackground(final Object... params) {
        return buildRequest();
    }

    @Override
    protected final void onPostExecute(final Object postedResult) {
        String result = (String) postedResult;
        super.onPostExecute(result);
        String responseStatus = "";
        JSONObject response = null;
        String responseMessage = "";
        try {
            // A malformed reply leaves status and message empty, yet the controller is still
            // notified.
            response = new JSONObject(result);
            responseStatus = response.getString(AesCipher.decrypt(""));
            responseMessage = response.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
            responseMessage = "";
        }

        if (response != null) {
            response.toString();
        }
        VelsafenController.getInstance().onEditUserResult(responseStatus, responseMessage);
    }

    public EditUserTask(final Context context, final HashMap<String, String> parameters) {
        this.context = context;
        this.deviceId = parameters.get(AesCipher.decrypt(""));
        this.merchantId = parameters.get(AesCipher.decrypt(""));
        this.userName = parameters.get(AesCipher.decrypt(""));
        // Boolean.parseBoolean turns a missing entry, or any text but "true", into false.
        this.enabledFlag = Boolean.parseBoolean(parameters.get(AesCipher.decrypt("")));
        this.token = parameters.get(AesCipher.decrypt(""));
        this.amount = parameters.get(AesCipher.decrypt(""));
        this.cardType = parameters.get(AesCipher.decrypt(""));
        this.sessionKey = parameters.get(AesCipher.decrypt(""));
        this.extraData = parameters.get(AesCipher.decrypt(""));
    }

    private String buildRequest() {
        String getUrl = SdkState.serverUrl + AesCipher.decrypt("");
        // Each value is appended as text, so a missing map entry shows up as "null" in the query.
        // The flag becomes 1 or 0.
        String payload = AesCipher.decrypt("") + deviceId + AesCipher.decrypt("") + merchantId + AesCipher.decrypt("") + userName + AesCipher.decrypt("") + (this.enabledFlag ? 1 : 0) + AesCipher.decrypt("") + token + AesCipher.decrypt("") + amount + AesCipher.decrypt("") + cardType + AesCipher.decrypt("")
                                + sessionKey + AesCipher.decrypt("") + extraData;
        String logRequest = getUrl + AesCipher.decrypt("") + payload;
        JSONObject postObject = new JSONObject();
        JSONObject payloadObject = new JSONObject();
        try {
            // merchantId sits only inside the nested payload, while deviceId sits only in the
            // outer object.
            payloadObject.put(AesCipher.decrypt(""), merchantId);
            payloadObject.put(AesCipher.decrypt(""), userName);
            payloadObject.put(AesCipher.decrypt(""), this.enabledFlag);
            payloadObject.put(AesCipher.decrypt(""), token);
            payloadObject.put(AesCipher.decrypt(""), amount);
            // cardType and deviceId must be decimal integers. If cardType fails, the session key
            // and every outer put are skipped. If deviceId fails, the payload and extra data are
            // skipped. Either way an empty outer object is posted.
            payloadObject.put(AesCipher.decrypt(""), Integer.valueOf(cardType));
            payloadObject.put(AesCipher.decrypt(""), sessionKey);

            postObject.put(AesCipher.decrypt(""), Integer.valueOf(deviceId));
            postObject.put(AesCipher.decrypt(""), payloadObject);
            postObject.put(AesCipher.decrypt(""), extraData);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = HttpPoster.postSignedJsonDefault(context, getUrl, postObject, payload);
        return response;
    }
}
