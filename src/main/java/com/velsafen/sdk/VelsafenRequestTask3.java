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
final class VelsafenRequestTask3 extends AsyncTask {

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

    private final String requestTag = MagTekCardReader$R.decryptString("");


    @Override
    protected final Object doInBackground(final Object... arg_arrayObject) {
        return buildRequest();
    }

    @Override
    protected final void onPostExecute(final Object arg_postedResult) {
        String result = (String) arg_postedResult;
        super.onPostExecute(result);
        String responseStatus = "";
        JSONObject response = null;
        String responseMessage = "";
        try {
            response = new JSONObject(result);
            responseStatus = response.getString(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
            responseMessage = response.getString(GetUsersLinkedWithDevice$BluetoothChatService$StringDecryptor.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
            responseMessage = "";
        }

        if (response != null) {
            response.toString();
        }
        VelsafenController.getInstance().onRequestResult(responseStatus, responseMessage);
    }

    public VelsafenRequestTask3(final Context arg_context, final HashMap<String, String> arg_parameters) {
        this.context = arg_context;
        this.deviceId = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.merchantId = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.userName = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.enabledFlag = Boolean.parseBoolean(arg_parameters.get(MagTekCardReader$R.decryptString("")));
        this.token = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.amount = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.cardType = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.sessionKey = arg_parameters.get(MagTekCardReader$R.decryptString(""));
        this.extraData = arg_parameters.get(MagTekCardReader$R.decryptString(""));
    }

    private String buildRequest() {
        String getUrl = Constants.serverUrl + MagTekCardReader$R.decryptString("");
        String payload = MagTekCardReader$R.decryptString("") + deviceId + MagTekCardReader$R.decryptString("") + merchantId + MagTekCardReader$R.decryptString("") + userName + MagTekCardReader$R.decryptString("") + (this.enabledFlag ? 1 : 0) + MagTekCardReader$R.decryptString("") + token + MagTekCardReader$R.decryptString("") + amount + MagTekCardReader$R.decryptString("") + cardType + MagTekCardReader$R.decryptString("")
                                + sessionKey + MagTekCardReader$R.decryptString("") + extraData;
        String logRequest = getUrl + MagTekCardReader$R.decryptString("") + payload;
        JSONObject postObject = new JSONObject();
        JSONObject payloadObject = new JSONObject();
        try {
            payloadObject.put(MagTekCardReader$R.decryptString(""), merchantId);
            payloadObject.put(MagTekCardReader$R.decryptString(""), userName);
            payloadObject.put(MagTekCardReader$R.decryptString(""), this.enabledFlag);
            payloadObject.put(MagTekCardReader$R.decryptString(""), token);
            payloadObject.put(MagTekCardReader$R.decryptString(""), amount);
            payloadObject.put(MagTekCardReader$R.decryptString(""), Integer.valueOf(cardType));
            payloadObject.put(MagTekCardReader$R.decryptString(""), sessionKey);

            postObject.put(MagTekCardReader$R.decryptString(""), Integer.valueOf(deviceId));
            postObject.put(MagTekCardReader$R.decryptString(""), payloadObject);
            postObject.put(MagTekCardReader$R.decryptString(""), extraData);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = ApiClient.postSignedJsonDefault(context, getUrl, postObject, payload);
        return response;
    }
}
