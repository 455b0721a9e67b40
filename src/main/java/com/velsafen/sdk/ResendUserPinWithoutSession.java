/*
 * Asks the server to resend a user PIN without a session. The constructor copies a user id, a
 * nonce and a reset flag out of the given map. doInBackground posts them as signed JSON to a path
 * under SdkState.serverUrl. onPostExecute then hands the response status and payload to the
 * VelsafenController singleton.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendUserPinWithoutSession extends AsyncTask<String, Integer, String> {

    private Context mContext;
    private String userId;
    private String nonce;
    private boolean reset;
    private final String keyName = AesCipher.decrypt("");

    public ResendUserPinWithoutSession(Context context, HashMap<String, String> userData) {
        this.mContext = context;
        this.userId = userData.get(AesCipher.decrypt(""));
        this.nonce = userData.get(AesCipher.decrypt(""));
        reset = Boolean.parseBoolean(userData.get(AesCipher.decrypt("")));
    }

    @Override
    protected String doInBackground(String... s) {
        String urlPath = SdkState.serverUrl + AesCipher.decrypt("");
        // This string is passed to postSignedJsonDefault as the content to sign. It joins fixed
        // pieces with the nonce, the reset flag as 1 or 0, and the user id.
        String rqJSONToHash = AesCipher.decrypt("") + nonce + AesCipher.decrypt("")
                + (reset ? 1 : 0) + AesCipher.decrypt("");
        rqJSONToHash += userId;
        new StringBuilder(urlPath).append(AesCipher.decrypt("")).append(rqJSONToHash).toString();
        JSONObject jsonRequest = new JSONObject();
        try {
            // The three puts share one try block. A nonce that isn't an integer therefore keeps
            // the id and the flag out of the body as well, and the request is still posted.
            jsonRequest.put(AesCipher.decrypt(""), Integer.valueOf(nonce));
            jsonRequest.put(AesCipher.decrypt(""), Integer.valueOf(userId));
            jsonRequest.put(AesCipher.decrypt(""), reset);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return HttpPoster.postSignedJsonDefault(mContext,urlPath,jsonRequest,rqJSONToHash);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        String requestStatus = "";
        String responseObject = "";
        JSONObject response = null;
        try {
            response = new JSONObject(s);
            // If the result isn't JSON or lacks either field, the status and payload stay empty
            // strings, and the controller callback still runs.
            requestStatus = response.getString(AesCipher.decrypt(""));
            responseObject = response.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (response != null)
            response.toString();
        VelsafenController.getInstance().onResendUserPinResponse(requestStatus, responseObject);
    }
}
