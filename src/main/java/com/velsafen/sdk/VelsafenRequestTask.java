package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class VelsafenRequestTask extends AsyncTask {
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

      VelsafenController.getInstance().onRequestTaskResult(resultCode, resultText);
   }

   public VelsafenRequestTask(Context context, HashMap<String, String> params) {
      this.pendingTag = StringResolver.decryptString("");
      this.context = context;
      this.merchantCode = params.get(StringResolver.decryptString(""));
      this.terminalCode = params.get(StringResolver.decryptString(""));
      this.referenceId = params.get(StringResolver.decryptString(""));
      this.amountText = params.get(StringResolver.decryptString(""));
   }

   private String sendRequest() {
      String url = SdkState.serverUrl + StringResolver.decryptString("");
      String query = StringResolver.decryptString("") + this.terminalCode;
      query = query + StringResolver.decryptString("") + this.amountText;
      query = query + StringResolver.decryptString("") + this.referenceId;
      query = query + StringResolver.decryptString("") + this.merchantCode;
      new StringBuilder(url).append(StringResolver.decryptString("")).append(query).toString();
      JSONObject body = new JSONObject();

      try {
         body.put(StringResolver.decryptString(""), Integer.valueOf(this.terminalCode));
         body.put(StringResolver.decryptString(""), Integer.valueOf(this.merchantCode));
         body.put(StringResolver.decryptString(""), this.amountText);
         body.put(StringResolver.decryptString(""), this.referenceId);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

      return HttpPoster.postSignedJsonDefault(this.context, url, body, query);
   }
}
