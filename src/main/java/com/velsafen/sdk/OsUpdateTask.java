/*
 * Sends the terminal id, the stored user name and the device's Android release to the server on a
 * background thread, then gives the two version strings from the JSON reply to the developer
 * listener on the main thread. The constructor takes the terminal id from the argument map and the
 * SettingsStore singleton. doInBackground posts the request, and onPostExecute parses the reply.
 * As with any AsyncTask, an instance can be executed only once.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class OsUpdateTask extends AsyncTask<Object, Void, Object> {
    private final String requestTag = AesCipher.decrypt("");
    private final int retryCount = 3;
    private final int timeoutMillis = 1000;

    private Context context;
    private InitializeDeveloperInterfaceListener listener;
    private SettingsStore versionInfo;
    private String terminalId;

    public OsUpdateTask(Context context, HashMap<String, String> args, InitializeDeveloperInterfaceListener listener) {
        this.context = context;
        this.versionInfo = SettingsStore.getInstance(context);
        // If the map lacks this key, terminalId is null, so Integer.valueOf in sendUpdateRequest
        // throws NumberFormatException and the body is left without the ids.
        this.terminalId = args.get(AesCipher.decrypt(""));
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return sendUpdateRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String response = (String) result;
        super.onPostExecute(response);
        String versionOs = "";
        String versionSdk = "";
        JSONObject json = null;

        // The listener is still called when parsing fails part way; fields not yet read stay
        // empty, e.g. a reply with only the OS key gives (versionOs, "").
        try {
            json = new JSONObject(response);
            versionOs = json.getString(AesCipher.decrypt(""));
            versionSdk = json.getString(AesCipher.decrypt(""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (json != null) {
            json.toString();
        }

        // This runs on the main thread, so the listener may touch UI directly.
        listener.onReceiveUpdateOSVersionResult(versionOs, versionSdk);
    }

    private String sendUpdateRequest() {
        String endpoint = SdkState.serverUrl + AesCipher.decrypt("");
        String payload = AesCipher.decrypt("") + terminalId;
        String nonce = payload + AesCipher.decrypt("") + versionInfo.getUserName();
        // message chains the terminal id, user name and OS release with decrypted separators, and
        // is the string passed to HttpPoster alongside the body.
        String message = nonce + AesCipher.decrypt("") + Build.VERSION.RELEASE;
        String signaturePayload = endpoint + AesCipher.decrypt("") + message;
        
        JSONObject jsonBody = new JSONObject();
        try {
            // Both ids must be decimal integer strings; the first bad one throws and skips every
            // later put, so a non-numeric terminal id leaves the body empty.
            jsonBody.put(AesCipher.decrypt(""), Integer.valueOf(terminalId));
            jsonBody.put(AesCipher.decrypt(""), Integer.valueOf(versionInfo.getUserName()));
            jsonBody.put(AesCipher.decrypt(""), Build.VERSION.RELEASE);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        CookieManager cookieManager = new CookieManager();
        // A fresh CookieManager replaces the process-wide default handler on every call, so
        // cookies held from earlier requests through that handler are gone.
        CookieHandler.setDefault(cookieManager);
        return HttpPoster.postSignedJsonDefault(this.context, endpoint, jsonBody, message);
    }
}
