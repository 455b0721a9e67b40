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

   public ChangeUserPinWithoutSession(Context context, HashMap<String, String> params) {
      this.context = context;
      this.nonce = params.get(AesCipher.decrypt(""));
      this.userId = params.get(AesCipher.decrypt(""));
      this.oldPin = params.get(AesCipher.decrypt(""));
      this.newPin = params.get(AesCipher.decrypt(""));
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      String url = SdkState.serverUrl + AesCipher.decrypt("");
      String query = AesCipher.decrypt("") + this.nonce;
      query = query + AesCipher.decrypt("") + this.newPin;
      query = query + AesCipher.decrypt("") + this.oldPin;
      query = query + AesCipher.decrypt("") + this.userId;
      JSONObject body = new JSONObject();

      try {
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

   @Override
   protected final void onPostExecute(Object result) {
      String response = (String) result;
      String resultCode = "";
      String resultText;

      try {
         // a missing response is treated like one that cannot be parsed
         JSONObject json = new JSONObject(response == null ? "" : response);
         resultCode = json.getString(AesCipher.decrypt(""));
         resultText = json.getString(AesCipher.decrypt(""));
      } catch (JSONException e) {
         e.printStackTrace();
         resultText = "";
      }

      VelsafenController.getInstance().onChangeUserPinResult(resultCode, resultText);
   }
}
