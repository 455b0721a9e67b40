package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ChangeUserPinTask extends AsyncTask {
   private Context context;
   private String merchantCode;
   private final String pendingTag;
   private String referenceId;
   private String terminalCode;
   private String amountText;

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

   public ChangeUserPinTask(Context context, HashMap<String, String> params) {
      this.pendingTag = AesCipher.decrypt("");
      this.context = context;
      this.merchantCode = params.get(AesCipher.decrypt(""));
      this.terminalCode = params.get(AesCipher.decrypt(""));
      this.referenceId = params.get(AesCipher.decrypt(""));
      this.amountText = params.get(AesCipher.decrypt(""));
   }

   private String sendRequest() {
      String url = SdkState.serverUrl + AesCipher.decrypt("");
      String query = AesCipher.decrypt("") + this.terminalCode;
      query = query + AesCipher.decrypt("") + this.amountText;
      query = query + AesCipher.decrypt("") + this.referenceId;
      query = query + AesCipher.decrypt("") + this.merchantCode;
      new StringBuilder(url).append(AesCipher.decrypt("")).append(query).toString();
      JSONObject body = new JSONObject();

      try {
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.terminalCode));
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.merchantCode));
         body.put(AesCipher.decrypt(""), this.amountText);
         body.put(AesCipher.decrypt(""), this.referenceId);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return HttpPoster.postSignedJsonDefault(this.context, url, body, query);
   }
}
