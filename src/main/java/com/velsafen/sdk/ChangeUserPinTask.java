/*
 * Sends a user's PIN change, made up of a nonce, the user id and both PINs, on a background thread
 * and passes the reply's two fields to onChangeUserPinResult. The URL suffix, the map keys, the
 * query prefixes and the JSON names all come from AesCipher.decrypt calls. The query string and a
 * JSON body built from the same values are both given to HttpPoster.postSignedJsonDefault.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ChangeUserPinTask extends AsyncTask {
   private Context context;
   private String userId;
   private final String pendingTag;
   private String oldPin;
   private String nonce;
   private String newPin;

   @Override
   protected final Object doInBackground(Object[] params) {
      return sendRequest();
   }

   @Override
   protected final void onPostExecute(Object result) {
      String response = (String) result;
      super.onPostExecute(response);
      JSONObject json = null;
      String resultCode = "";
      String resultText;

      try {
         // a missing response is treated like one that cannot be parsed
         json = new JSONObject(response == null ? "" : response);
         // If the response is missing, is not JSON or lacks a field, resultText falls back to
         // empty. resultCode keeps whatever was read before the failure.
         resultCode = json.getString(AesCipher.decrypt(""));
         resultText = json.getString(AesCipher.decrypt(""));
      } catch (JSONException e) {
         e.printStackTrace();
         resultText = "";
      }

      if (json != null) {
         json.toString();
      }

      VelsafenController.getInstance().onChangeUserPinResult(resultCode, resultText);
   }

   /**
    * Each field is looked up under a key from AesCipher.decrypt, and an absent key leaves the
    * field null.
    */
   public ChangeUserPinTask(Context context, HashMap<String, String> params) {
      this.pendingTag = AesCipher.decrypt("");
      this.context = context;
      this.userId = params.get(AesCipher.decrypt(""));
      this.nonce = params.get(AesCipher.decrypt(""));
      this.oldPin = params.get(AesCipher.decrypt(""));
      this.newPin = params.get(AesCipher.decrypt(""));
   }

   /**
    * The query carries the nonce, the new PIN, the old PIN and the user id in that order, each
    * after its own prefix.
    */
   private String sendRequest() {
      String url = SdkState.serverUrl + AesCipher.decrypt("");
      String query = AesCipher.decrypt("") + this.nonce;
      query = query + AesCipher.decrypt("") + this.newPin;
      query = query + AesCipher.decrypt("") + this.oldPin;
      query = query + AesCipher.decrypt("") + this.userId;
      new StringBuilder(url).append(AesCipher.decrypt("")).append(query).toString();
      JSONObject body = new JSONObject();

      try {
         // The nonce and the user id are put as integers. A non-numeric value throws and leaves
         // the body with only the entries put before it, and the request is still sent.
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.nonce));
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.userId));
         body.put(AesCipher.decrypt(""), this.newPin);
         body.put(AesCipher.decrypt(""), this.oldPin);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return HttpPoster.postSignedJsonDefault(this.context, url, body, query);
   }
}
