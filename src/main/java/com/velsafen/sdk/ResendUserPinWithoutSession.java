package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendUserPinWithoutSession extends AsyncTask<String, Integer, String> {

    private Context mContext;
    private String cardPin;
    private String userId;
    private boolean forDonation;
    private final String keyName = AesCipher.decrypt("");

    public ResendUserPinWithoutSession(Context context, HashMap<String, String> userData) {
        this.mContext = context;
        this.cardPin = userData.get(AesCipher.decrypt(""));
        this.userId = userData.get(AesCipher.decrypt(""));
        forDonation = Boolean.parseBoolean(userData.get(AesCipher.decrypt("")));
    }

    @Override
    protected String doInBackground(String... s) {
        String urlPath = SdkState.serverUrl + AesCipher.decrypt("");
        String rqJSONToHash = AesCipher.decrypt("") + userId + AesCipher.decrypt("")
                + (forDonation ? 1 : 0) + AesCipher.decrypt("");
        rqJSONToHash += cardPin;
        new StringBuilder(urlPath).append(AesCipher.decrypt("")).append(rqJSONToHash).toString();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put(AesCipher.decrypt(""), Integer.valueOf(userId));
            jsonRequest.put(AesCipher.decrypt(""), Integer.valueOf(cardPin));
            jsonRequest.put(AesCipher.decrypt(""), forDonation);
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
