/*
 * Creates a user bound to a device. The constructor copies nine values from a map, doInBackground
 * posts them, and onPostExecute reads the reply's code, message and two values nested in
 * sub-objects, passing all four to onCreateUserResult. The body puts the user id, the extra value
 * and an inner object holding the device values at the top level. The query string carries all
 * nine values in order, with the secure flag written as 1 or 0.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class CreateUserTask extends AsyncTask {
    private final String keyPrefix = AesCipher.decrypt("");
    private Context context;
    private String userId;
    private String deviceId;
    private String token;
    private String locale;
    private String version;
    private String platform;
    private boolean secure;
    private String extraParam = "";
    private String signature;

    public CreateUserTask(Context context, HashMap<String, String> params) {
        this.context = context;

        this.userId = params.get(AesCipher.decrypt(""));
        this.deviceId = params.get(AesCipher.decrypt(""));

        this.token = params.get(AesCipher.decrypt(""));
        // Only the text true, in any case, makes secure true; a missing entry gives false.
        this.secure = Boolean.parseBoolean(params.get(AesCipher.decrypt("")));
        this.locale = params.get(AesCipher.decrypt(""));
        this.version = params.get(AesCipher.decrypt(""));
        this.platform = params.get(AesCipher.decrypt(""));
        this.signature = params.get(AesCipher.decrypt(""));

        // extraParam stays the empty string when its entry is missing or empty, so the query never
        // carries null for it. The other fields can be null.
        if (!TextUtils.isEmpty(params.get(AesCipher.decrypt("")))) {
            this.extraParam = params.get(AesCipher.decrypt(""));
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return buildRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String content = (String) result;
        super.onPostExecute(content);

        JSONObject jObject = null;
        String responseCode = "";
        String responseMessage = "";
        String createdUserId = "";
        String userPin = "";

        try {
            jObject = new JSONObject(content);
            responseCode = jObject.getString(AesCipher.decrypt(""));
            responseMessage = jObject.getString(AesCipher.decrypt(""));
            // Each nested read fetches a sub-object and then a value inside it. The first read
            // that fails stops the rest, so values read before it are kept and later ones stay
            // empty.
            createdUserId = jObject.getJSONObject(AesCipher.decrypt("")).getString(AesCipher.decrypt(""));

            userPin = jObject.getJSONObject(AesCipher.decrypt("")).getString(AesCipher.decrypt(""));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (jObject != null) {
            jObject.toString();
        }

        VelsafenController.getInstance().onCreateUserResult(responseCode, responseMessage, createdUserId, userPin);
    }

    private String buildRequest() {
        String requestUrl = SdkState.serverUrl + AesCipher.decrypt("");
        // The query writes the flag as 1 or 0, while the body keeps the boolean.
        int protectedFlag = secure ? 1 : 0;
        String data = AesCipher.decrypt("") + userId;
        data = data + AesCipher.decrypt("") + deviceId;

        data = data + AesCipher.decrypt("") + token;
        data = data + AesCipher.decrypt("") + protectedFlag;
        data = data + AesCipher.decrypt("") + locale;
        data = data + AesCipher.decrypt("") + version;
        data = data + AesCipher.decrypt("") + platform;
        data = data + AesCipher.decrypt("") + extraParam;
        data = data + AesCipher.decrypt("") + signature;
        String padding = requestUrl + AesCipher.decrypt("") + data;

        JSONObject rootJObj = new JSONObject();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(AesCipher.decrypt(""), deviceId);
            jObject.put(AesCipher.decrypt(""), token);
            jObject.put(AesCipher.decrypt(""), secure);
            jObject.put(AesCipher.decrypt(""), locale);
            jObject.put(AesCipher.decrypt(""), version);
            // The platform and the user id must be integers. A non-numeric value in either leaves
            // the root object empty, and that empty root is still posted.
            jObject.put(AesCipher.decrypt(""), Integer.valueOf(this.platform));
            jObject.put(AesCipher.decrypt(""), signature);
            rootJObj.put(AesCipher.decrypt(""), Integer.valueOf(this.userId));
            rootJObj.put(AesCipher.decrypt(""), extraParam);
            rootJObj.put(AesCipher.decrypt(""), jObject);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The flat query string data goes along with the body.
        String str = HttpPoster.postSignedJsonDefault(context, requestUrl, rootJObj, data);
        return str;
    }
}
