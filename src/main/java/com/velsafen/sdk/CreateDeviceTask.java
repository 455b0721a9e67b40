/*
 * Registers a device record for a user. The constructor copies eight values out of a map,
 * doInBackground posts them, and onPostExecute hands the reply's two fields to
 * onCreateDeviceResult on the main thread. The body nests five of the values in an inner JSON
 * object, and puts the user id, the type id, the status id and that object at the top level. The
 * same values are also flattened into a query string, with the booleans written as 1 or 0.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class CreateDeviceTask extends AsyncTask<Object, Void, String> {

    private Context context;
    private String userId;
    private boolean enabled;
    private boolean active;
    private String key;
    private String sequence;
    private String label;
    private String typeId;
    private String statusId;
    private final String lookupKey = AesCipher.decrypt("");

    public CreateDeviceTask(Context context,HashMap< String, String >  data)
    {
        this.context        = context;
        this.userId      = data.get(AesCipher.decrypt(""));
        // Boolean.parseBoolean gives true only for the text "true", in any case. A missing or
        // different value gives false.
        this.enabled  = Boolean.parseBoolean(data.get(AesCipher.decrypt("")));
        this.active = Boolean.parseBoolean(data.get(AesCipher.decrypt("")));
        this.key         = data.get(AesCipher.decrypt(""));
        this.sequence       = data.get(AesCipher.decrypt(""));
        this.label    = data.get(AesCipher.decrypt(""));
        this.typeId     = data.get(AesCipher.decrypt(""));
        this.statusId  = data.get(AesCipher.decrypt(""));
    }

    @Override
    protected final String doInBackground(Object... params) {

       String url                   = SdkState.serverUrl + AesCipher.decrypt("");
        // For example, enabled true and active false appear here as 1 and 0, while the JSON body
        // keeps them as true and false.
        String requestString = AesCipher.decrypt("") + this.userId
                + AesCipher.decrypt("") + (this.enabled ? 1 : 0)
                + AesCipher.decrypt("") + (this.active ? 1 : 0)
                + AesCipher.decrypt("") + this.key
                + AesCipher.decrypt("") + this.sequence
                + AesCipher.decrypt("") + this.label
                + AesCipher.decrypt("") + this.typeId
                + AesCipher.decrypt("") + this.statusId;

        // The full URL is built but not used; the request goes to the base URL.
        new StringBuilder(url).append(AesCipher.decrypt("")).append(requestString).toString();

        JSONObject request = new JSONObject();
        // This local key is the inner object and hides the field of the same name; this.key is the
        // string placed inside it.
        JSONObject key = new JSONObject();

        try {
            key.put(AesCipher.decrypt(""), this.enabled);
            key.put(AesCipher.decrypt(""), this.active);
            key.put(AesCipher.decrypt(""), this.key);
            // The sequence, user id, type id and status id must be integers. The first that is not
            // stops the filling, so every entry after it, including the inner object, is left out.
            key.put(AesCipher.decrypt(""), Integer.valueOf(this.sequence));
            key.put(AesCipher.decrypt(""), this.label);
            request.put(AesCipher.decrypt(""), Integer.valueOf(this.userId));
            request.put(AesCipher.decrypt(""), Integer.valueOf(this.typeId));
            request.put(AesCipher.decrypt(""), Integer.valueOf(this.statusId));
            request.put(AesCipher.decrypt(""), key);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The flat query string is passed alongside the body to postSignedJsonDefault.
        String response = HttpPoster.postSignedJsonDefault(context,url,request,requestString);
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
            // If the code is read but the message is not, responseCode keeps the code and the
            // message stays empty. The controller is called either way.
            responseCode = jsonObj.getString(AesCipher.decrypt(""));
            responseMessage = jsonObj.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(jsonObj != null) {
            jsonObj.toString();
        }
        VelsafenController.getInstance().onCreateDeviceResult(responseCode,responseMessage);
    }

}
