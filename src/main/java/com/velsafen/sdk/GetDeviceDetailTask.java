/*
 * Fetches one device's detail and reports a code, a message and a DeviceInfo to
 * VelsafenController.onDeviceDetailResult. The constructor takes a session id and a client id from
 * the map. postRequest sends them as integers in a signed JSON body and again in a query string.
 * onPostExecute parses the reply on the UI thread. All keys and paths come from AesCipher.decrypt.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class GetDeviceDetailTask extends AsyncTask {
    private Context context;
    private final String baseUrl = AesCipher.decrypt("");
    private String clientId;
    private String sessionId;

    public GetDeviceDetailTask(Context context, HashMap<String, String> hashMap) {
        this.context = context;
        this.clientId = hashMap.get(AesCipher.decrypt(""));
        this.sessionId = hashMap.get(AesCipher.decrypt(""));
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        return postRequest();
    }

    @Override
    protected final void onPostExecute(Object o) {
        String responseCode = "";
        String responseMessage = "";
        JSONObject jSONObject = null;
        super.onPostExecute(o);
        try {
            jSONObject = new JSONObject((String) o);
            responseCode = jSONObject.getString(AesCipher.decrypt(""));
            responseMessage = jSONObject.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jSONObject != null) {
            jSONObject.toString();
        }
        DeviceInfo deviceInfo;
        try {
            // A DeviceInfo is built whenever the reply parsed, even when its code is not a
            // success. Only a missing detail object or an unparsable reply gives null.
            deviceInfo = jSONObject != null ? new DeviceInfo(jSONObject.getJSONObject(AesCipher.decrypt(""))) : null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            deviceInfo = null;
        }
        VelsafenController.getInstance().onDeviceDetailResult(responseCode, responseMessage, deviceInfo);
    }

    private String postRequest() {
        String encryptString = AesCipher.decrypt("");
        String encryptString2 = AesCipher.decrypt("");
        String str = new StringBuilder(String.valueOf(SdkState.serverUrl)).append(encryptString).toString();
        // The query is built as prefix, session id, separator and client id, in that order.
        encryptString = new StringBuilder(String.valueOf(encryptString2)).append(this.sessionId).toString();
        encryptString = new StringBuilder(String.valueOf(new StringBuilder(String.valueOf(encryptString)).append(AesCipher.decrypt("")).append(this.clientId).toString())).toString();
        new StringBuilder(String.valueOf(str)).append(AesCipher.decrypt("")).append(encryptString).toString();
        JSONObject jSONObject = new JSONObject();
        try {
            // Both ids must be decimal integers. If the session id is not, the client id is
            // skipped too and an empty body is sent.
            jSONObject.put(AesCipher.decrypt(""), Integer.valueOf(this.sessionId));
            jSONObject.put(AesCipher.decrypt(""), Integer.valueOf(this.clientId));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The posted URL is the server root plus the path. The query goes separately as the last
        // argument.
        return HttpPoster.postSignedJsonDefault(this.context, str, jSONObject, encryptString);
    }
}
