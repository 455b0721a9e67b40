/*
 * Posts a merchant check on a background thread, carrying a transaction type, the stored user
 * name, the passcode held in RequestState and a card number. It then hands the reply's two fields
 * to onCheckMerchantResult on the main thread. The values go out as a query string and as a JSON
 * body, and the URL suffix and all keys come from AesCipher.decrypt.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

final class CheckMerchantTask extends AsyncTask {
   private Context context;
   private SettingsStore settings;
   private String cardNumber;
   private String transactionType;

   @Override
   protected final Object doInBackground(Object[] params) {
      return sendPaymentRequest();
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
         // If the second read fails, resultCode keeps the first value and resultText becomes
         // empty. The controller is called in every case.
         resultCode = json.getString(AesCipher.decrypt(""));
         resultText = json.getString(AesCipher.decrypt(""));
      } catch (JSONException e) {
         e.printStackTrace();
         resultText = "";
      }

      if (json != null) {
         json.toString();
      }

      VelsafenController.getInstance().onCheckMerchantResult(resultCode, resultText);
   }

   private String sendPaymentRequest() {
      String url = SdkState.serverUrl + AesCipher.decrypt("");
      String query = AesCipher.decrypt("") + this.transactionType;
      query = query + AesCipher.decrypt("") + this.settings.getUserName();
      query = query + AesCipher.decrypt("") + RequestState.getInstance().fgsPasscode;
      query = query + AesCipher.decrypt("") + this.cardNumber;
      new StringBuilder(url).append(AesCipher.decrypt("")).append(query).toString();
      JSONObject body = new JSONObject();

      try {
         // The transaction type and the user name are put as integers. If either is not numeric,
         // the body keeps only the entries put before it and is still posted.
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.transactionType));
         body.put(AesCipher.decrypt(""), Integer.valueOf(this.settings.getUserName()));
         body.put(AesCipher.decrypt(""), RequestState.getInstance().fgsPasscode);
         body.put(AesCipher.decrypt(""), this.cardNumber);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // A new CookieManager becomes the process-wide default cookie handler before every post.
      // Cookies held by an earlier handler are then no longer used by java.net connections.
      CookieHandler.setDefault(new CookieManager());
      return HttpPoster.postSignedJsonDefault(this.context, url, body, query);
   }
}
