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
    private final String keyName = Decoder$GetFGSInterfaceListener.decrypt("");

    public ResendUserPinWithoutSession(Context context, HashMap<String, String> userData) {
        this.mContext = context;
        this.cardPin = userData.get(Decoder$GetFGSInterfaceListener.decrypt(""));
        this.userId = userData.get(Decoder$GetFGSInterfaceListener.decrypt(""));
        forDonation = Boolean.parseBoolean(userData.get(Decoder$GetFGSInterfaceListener.decrypt("")));
    }

    @Override
    protected String doInBackground(String... s) {
        String urlPath = Constants.serverUrl + MagTekCardReader$Decoder.decryptString("");
        String rqJSONToHash = MagTekCardReader$Decoder.decryptString("") + userId + MagTekCardReader$Decoder.decryptString("")
                + (forDonation ? 1 : 0) + MagTekCardReader$Decoder.decryptString("");
        rqJSONToHash += cardPin;
        new StringBuilder(urlPath).append(MagTekCardReader$Decoder.decryptString("")).append(rqJSONToHash).toString();
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put(MagTekCardReader$Decoder.decryptString(""), Integer.valueOf(userId));
            jsonRequest.put(MagTekCardReader$Decoder.decryptString(""), Integer.valueOf(cardPin));
            jsonRequest.put(MagTekCardReader$Decoder.decryptString(""), forDonation);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ApiClient.postSignedJsonDefault(mContext,urlPath,jsonRequest,rqJSONToHash);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        String requestStatus = "";
        String responseObject = "";
        JSONObject response = null;
        try {
            response = new JSONObject(s);
            requestStatus = response.getString(ConstantStrings.decrypt(""));
            responseObject = response.getString(ConstantStrings.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (response != null)
            response.toString();
        VelsafenController.getInstance().onResendUserPinResponse(requestStatus, responseObject);
    }
}
