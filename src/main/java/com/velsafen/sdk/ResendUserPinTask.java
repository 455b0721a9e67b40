/*
 * Posts a nonce, a user id and a reset flag off the main thread, then passes two strings from the
 * reply to VelsafenController.onResendUserPinResponse. The constructor reads its inputs from the
 * map under keys obtained from AesCipher.decrypt. buildRequest sends them both as a query string
 * and as a signed JSON body to the server root plus a decrypted path.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ResendUserPinTask extends AsyncTask<Object, Object, String> {
    @SuppressWarnings("unused")
	private final String tag = AesCipher.decrypt("");
    
    private Context context;
    private String nonce;
    private String userId;
    /**
     * Filled by Boolean.parseBoolean, so a missing entry or any text but "true" becomes false.
     */
    private boolean reset;

    @Override
    protected final String doInBackground(Object... args) {
        return buildRequest();
    }

    @Override
    protected final void onPostExecute(String responsePayload) {
        super.onPostExecute(responsePayload);
        
        String accountId = "", role = "";
        // Extract JSON from response payload
        JSONObject response = null;
        try {
            response = new JSONObject(responsePayload);
            // Any field not read because parsing failed reaches the controller as an empty string.
            accountId = response.getString(AesCipher.decrypt(""));
            role = response.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (response != null) {
            response.toString();
        }

        VelsafenController.getInstance().onResendUserPinResponse(accountId, role);
    }

    public ResendUserPinTask(Context context, HashMap<String, String> requestData) {
        this.context = context;
        this.userId = requestData.get(AesCipher.decrypt(""));
        this.nonce = requestData.get(AesCipher.decrypt(""));
        this.reset = Boolean.parseBoolean(requestData.get(AesCipher.decrypt("")));
    }

    private String buildRequest() {
        String prefix = AesCipher.decrypt("");
        String url = SdkState.serverUrl;
        String path = AesCipher.decrypt("");

        // Build request param
        String param = prefix + this.nonce;
        // The flag goes into the query as "1" or "0", but into the body as a JSON boolean.
        param += AesCipher.decrypt("") + (this.reset ? "1" : "0");
        param += AesCipher.decrypt("") + this.userId;
        new StringBuilder(url + path).append(AesCipher.decrypt("")).append(param).toString();

        // Build request body
        JSONObject body = new JSONObject();
        try {
            // If the nonce is not a decimal integer, the user id and the flag are skipped and an
            // empty body is posted. A bad user id skips only the flag.
            body.put(AesCipher.decrypt(""), Integer.valueOf(this.nonce));
            body.put(AesCipher.decrypt(""), Integer.valueOf(this.userId));
            body.put(AesCipher.decrypt(""), this.reset);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // Send request and return result
        return HttpPoster.postSignedJsonDefault(this.context, url + path, body, param);
    }
}
