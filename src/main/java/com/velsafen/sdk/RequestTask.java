package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class RequestTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private String userId;
    private boolean enabled;
    private boolean active;
    private String key;
    private String sequence;
    private String label;
    private String typeId;
    private String statusId;
    private final String lookupKey = StringDecryptor.decrypt("");

    public RequestTask(Context context,HashMap< String, String >  data)
    {
        this.context        = context;
        this.userId      = data.get(StringDecryptor.decrypt(""));
        this.enabled  = Boolean.parseBoolean(data.get(StringDecryptor.decrypt("")));
        this.active = Boolean.parseBoolean(data.get(StringDecryptor.decrypt("")));
        this.key         = data.get(StringDecryptor.decrypt(""));
        this.sequence       = data.get(StringDecryptor.decrypt(""));
        this.label    = data.get(StringDecryptor.decrypt(""));
        this.typeId     = data.get(StringDecryptor.decrypt(""));
        this.statusId  = data.get(StringDecryptor.decrypt(""));
    }

    @Override
    protected final String doInBackground(Object... params) {

       String url                   = Constants.serverUrl + StringDecryptor.decrypt("");
        String requestString = StringDecryptor.decrypt("") + this.userId
                + StringDecryptor.decrypt("") + (this.enabled ? 1 : 0)
                + StringDecryptor.decrypt("") + (this.active ? 1 : 0)
                + StringDecryptor.decrypt("") + this.key
                + StringDecryptor.decrypt("") + this.sequence
                + StringDecryptor.decrypt("") + this.label
                + StringDecryptor.decrypt("") + this.typeId
                + StringDecryptor.decrypt("") + this.statusId;

        // The full URL is built but not used; the request goes to the base URL.
        new StringBuilder(url).append(StringDecryptor.decrypt("")).append(requestString).toString();

        JSONObject request = new JSONObject();
        JSONObject key = new JSONObject();

        try {
            key.put(StringDecryptor.decrypt(""), this.enabled);
            key.put(StringDecryptor.decrypt(""), this.active);
            key.put(StringDecryptor.decrypt(""), this.key);
            key.put(StringDecryptor.decrypt(""), Integer.valueOf(this.sequence));
            key.put(StringDecryptor.decrypt(""), this.label);
            request.put(StringDecryptor.decrypt(""), Integer.valueOf(this.userId));
            request.put(StringDecryptor.decrypt(""), Integer.valueOf(this.typeId));
            request.put(StringDecryptor.decrypt(""), Integer.valueOf(this.statusId));
            request.put(StringDecryptor.decrypt(""), key);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = ApiClient.postSignedJsonDefault(context,url,request,requestString);
        return response;
    }

    @Override
    protected final void onPostExecute(String result) {

        super.onPostExecute(result);

        JSONObject jsonObj = null;
        String responseCode = "";
        String responseMessage = "";

        try {
            jsonObj = new JSONObject(result);
            responseCode = jsonObj.getString(AesCipher.decrypt(""));
            responseMessage = jsonObj.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonObj != null) {
            jsonObj.toString();
        }
        VelsafenController.getInstance().handleResponse(responseCode,responseMessage);
    }

}
