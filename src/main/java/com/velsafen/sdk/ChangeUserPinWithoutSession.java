/*
 * Posts a user's PIN change on a background thread as both a query string and a JSON body, then
 * gives the reply's status and message to onChangeUserPinResult on the main thread.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ChangeUserPinWithoutSession sends a user's new PIN with the old one, for a user who is not signed in, and
 * hands the server's reply to {@link VelsafenController}.
 */
final class ChangeUserPinWithoutSession extends AsyncTask {
   private Context context;
   private String nonce;
   private String userId;
   private String oldPin;
   private String newPin;

   /**
    * Each value is read by its key, and a missing key leaves its field null, so "null" appears in
    * the query.
    */
   public ChangeUserPinWithoutSession(Context context, HashMap<String, String> params) {
      this.context = context;
      this.nonce = params.get("DeviceNonce");
      this.userId = params.get("UserId");
      this.oldPin = params.get("OldPin");
      this.newPin = params.get("NewPin");
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      String url = SdkState.serverUrl + "user/change_pin";
      String query = "DeviceNonce=" + this.nonce;
      query = query + "&NewPin=" + this.newPin;
      query = query + "&OldPin=" + this.oldPin;
      // The query lists the nonce, the new PIN, the old PIN and the user id in that order, joined
      // exactly as given.
      query = query + "&UserId=" + this.userId;
      JSONObject body = new JSONObject();

      try {
         // The nonce and the user id must be integers. A non-numeric nonce leaves the body empty,
         // and a non-numeric user id leaves only the nonce in it, but the request is still sent.
         body.put("DeviceNonce", Integer.valueOf(this.nonce));
         body.put("UserId", Integer.valueOf(this.userId));
         body.put("NewPin", this.newPin);
         body.put("OldPin", this.oldPin);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return HttpPoster.postSignedJsonDefault(this.context, url, body, query);
   }

   @Override
   protected final void onPostExecute(Object result) {
      String response = (String) result;
      String resultCode = "";
      String resultText;

      try {
         // a missing response is treated like one that cannot be parsed
         JSONObject json = new JSONObject(response == null ? "" : response);
         // When status is read but message is missing, resultCode keeps the status and resultText
         // becomes empty.
         resultCode = json.getString("status");
         resultText = json.getString("message");
      } catch (JSONException e) {
         e.printStackTrace();
         resultText = "";
      }

      VelsafenController.getInstance().onChangeUserPinResult(resultCode, resultText);
   }
}
