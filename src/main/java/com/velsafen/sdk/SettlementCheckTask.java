/*
 * Runs a settlement check off the main thread and reports the reply to a listener. The constructor
 * takes merchant, terminal and transaction identifiers from a parameter map. doInBackground waits
 * one second, then posts these identifiers with the stored user name through
 * FormPoster.sendRequest. onPostExecute passes the trimmed reply to the listener once per run, and
 * a null or empty reply is replaced by a fixed string.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

final class SettlementCheckTask extends AsyncTask {
   private final String checkPath;
   private final int retryDelayMs;
   private Context context;
   private final int retryCount;
   private SettingsStore settings;
   private CheckAutoSettlementInterfaceListener listener;
   private String merchantId;
   private String terminalId;
   private String transactionRef;

   @Override
   protected final Object doInBackground(Object[] args) {
      return sendSettlementCheck();
   }

   @Override
   protected final void onPostExecute(Object result) {
      String resultString = (String) result;
      super.onPostExecute(resultString);
      // A null result from the request is treated like an empty reply, so it takes the fallback
      // branch below.
      if(resultString == null) {
         resultString = "";
      }

      // A whitespace-only reply is not empty for TextUtils.isEmpty, so it reaches the listener as
      // "" after trimming.
      if(!TextUtils.isEmpty(resultString)) {
         String trimmed = resultString.trim();
         this.listener.onReceiveCheckAutoSettlement(trimmed);
      } else {
         this.listener.onReceiveCheckAutoSettlement(AesCipher.decrypt(""));
      }
   }

   public SettlementCheckTask(Context context, CheckAutoSettlementInterfaceListener listener, HashMap<String, String> params) {
      this.checkPath = AesCipher.decrypt("");
      this.retryCount = 3;
      this.retryDelayMs = 1000;
      this.context = context;
      // The user name is read from these settings later, on the background thread.
      this.settings = SettingsStore.getInstance(context);
      this.listener = listener;
      // A missing key leaves the field null, and string concatenation then puts the text "null"
      // into the query.
      this.merchantId = params.get(AesCipher.decrypt(""));
      this.terminalId = params.get(AesCipher.decrypt(""));
      this.transactionRef = params.get(AesCipher.decrypt(""));
   }

   private String sendSettlementCheck() {
      String url = SdkState.apiPath;
      // The query string and the pair list below carry the same five values in the same order, the
      // second being a fixed value rather than a field.
      String query = AesCipher.decrypt("") + this.merchantId;
      query = query + AesCipher.decrypt("");
      query = query + AesCipher.decrypt("") + this.settings.getUserName();
      query = query + AesCipher.decrypt("") + this.terminalId;
      query = query + AesCipher.decrypt("") + this.transactionRef;
      List nameValueList = new ArrayList<>();
      nameValueList.add(new BasicNameValuePair(AesCipher.decrypt(""), this.merchantId));
      nameValueList.add(new BasicNameValuePair(AesCipher.decrypt(""), AesCipher.decrypt("")));
      nameValueList.add(new BasicNameValuePair(AesCipher.decrypt(""), this.settings.getUserName()));
      nameValueList.add(new BasicNameValuePair(AesCipher.decrypt(""), this.terminalId));
      nameValueList.add(new BasicNameValuePair(AesCipher.decrypt(""), this.transactionRef));

      try {
         // Fixed one-second pause before the request; an interruption is swallowed and the request
         // is still sent.
         Thread.sleep(1000L);
      } catch(Exception e) {
         e.getMessage();
      }

      // The result, possibly null, becomes the argument of onPostExecute.
      return FormPoster.sendRequest(this.context, url, nameValueList, query);
   }
}
