/*
 * Posts a signed JSON request on a background thread and reads two fields from the JSON reply. The
 * constructor takes the next counter from SettingsStore as a nonce. buildRequest sends that nonce
 * in the query string and as an integer in the body, to a URL built from SdkState.serverUrl.
 * onPostExecute parses the returned string on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonPostTask extends AsyncTask {
  private final String label;
  private Context context;
  private SettingsStore settings;
  private String nonce;
  private final int maxRetries;
  private final int retryDelayMs;

  protected final Object doInBackground(Object... type) {
    return this.buildRequest();
  }

  protected final void onPostExecute(Object result) {
    super.onPostExecute((String) result);

    JSONObject json = null;

    try {
      json = new JSONObject((String) result);
      json.getString(AesCipher.decrypt(""));
      json.getString(AesCipher.decrypt(""));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (json != null) {
      json.toString();
    }

  }

  public JsonPostTask(Context context) {
    this.label = AesCipher.decrypt("");
    this.maxRetries = 3;
    this.retryDelayMs = 1000;
    this.context = context;
    this.settings = SettingsStore.getInstance(context);
    // The nonce is drawn at construction, so one task instance keeps the same counter value for
    // its whole request.
    this.nonce = String.valueOf(this.settings.nextCounter());
  }

  private String buildRequest() {
    String baseUrl = new StringBuilder(String.valueOf(SdkState.serverUrl)).append(AesCipher.decrypt("")).toString();
    String query = new StringBuilder(AesCipher.decrypt("")).append(this.nonce).toString();
    new StringBuilder(String.valueOf(baseUrl)).append(AesCipher.decrypt("")).append(query).toString();
    JSONObject json = new JSONObject();

    try {
      // If the nonce does not parse as an int, the body is posted without this field.
      json.put(AesCipher.decrypt(""), Integer.valueOf(this.nonce));
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return HttpPoster.postSignedJsonDefault(this.context, baseUrl, json, query);
  }
}
