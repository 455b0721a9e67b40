/*
 * Sends a JSON body by HTTPS POST and returns the response text, with each line followed by a
 * carriage return. postSignedJson first adds to the body a token built from SdkState.merchantKey
 * and SdkState.apiKey, plus a signed form of the query. It then refuses to send if
 * ConfigUtils.verifyCertificate rejects the connection. postJson sends the body unchanged and
 * stores a value computed from the connection in SdkState.baseUrl. postSignedJsonDefault is the
 * way into the signed path, and both senders set the same system property and request headers
 * before connecting.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class HttpPoster {
   // the timeout argument is not used; fixed timeouts are set on the connection
   private static String postSignedJson(String url, JSONObject body, int timeout, String query) {
      HttpsURLConnection connection = null;
      System.setProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
      // The token is the hex form of ConfigUtils.hashWithSalt over the two SdkState keys; the same
      // token goes into the body and is appended to the query that buildSignedQuery signs.
      String token = ConfigUtils.hashToHex(ConfigUtils.hashWithSalt(SdkState.merchantKey, SdkState.apiKey));
      String signedQuery = query + AesCipher.decrypt("") + token;

      // A JSONException here is only printed, so the request still goes out without this field.
      try {
         body.put(AesCipher.decrypt(""), token);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      try {
         // The value signed here already has the token appended, so changing the token changes
         // this field too.
         body.put(AesCipher.decrypt(""), ConfigUtils.buildSignedQuery(signedQuery));
      } catch (JSONException e) {
         e.printStackTrace();
      }

      try {
         connection = (HttpsURLConnection) new URL(url).openConnection();
         connection.setRequestMethod(AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(30000);
         connection.setUseCaches(false);
         connection.setDoInput(true);
         connection.setDoOutput(true);
         connection.connect();
         // The check runs after connect() but before any body bytes are written, so a rejected
         // connection sends nothing and the caller gets FormPoster.errorConnection as text rather
         // than null.
         if (!ConfigUtils.verifyCertificate(connection)) {
            return String.valueOf(FormPoster.errorConnection);
         }

         DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
         stream.writeBytes(body.toString());
         stream.flush();
         stream.close();
         InputStream inputStream = connection.getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
         StringBuffer buffer = new StringBuffer();

         // Reads to end of stream, replacing each line terminator with '\r'; a two-line reply
         // "a","b" comes back as "a\rb\r".
         while(true) {
            String line = reader.readLine();
            if(line == null) {
               reader.close();
               return buffer.toString();
            }

            buffer.append(line);
            buffer.append('\r');
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   // the timeout argument is not used; fixed timeouts are set on the connection
   public static String postJson(String url, JSONObject body, int timeout) {
      HttpsURLConnection connection = null;
      System.setProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));

      try {
         connection = (HttpsURLConnection) new URL(url).openConnection();
         connection.setRequestMethod(AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(30000);
         connection.setUseCaches(false);
         connection.setDoInput(true);
         connection.setDoOutput(true);
         connection.connect();
         // Read after connect() so the handshake has completed; the result overwrites the shared
         // SdkState.baseUrl.
         SdkState.baseUrl = ConfigUtils.certificateFingerprint(connection);
         DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
         stream.writeBytes(body.toString());
         stream.flush();
         stream.close();
         InputStream inputStream = connection.getInputStream();
         BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
         StringBuffer buffer = new StringBuffer();

         while(true) {
            String line = reader.readLine();
            if(line == null) {
               reader.close();
               return buffer.toString();
            }

            buffer.append(line);
            buffer.append('\r');
         }
      } catch (IOException e) {
         e.printStackTrace();
         return String.valueOf(FormPoster.errorUnavailable);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      } finally {
         if(connection != null) {
            connection.disconnect();
         }
      }
   }

   public static String postSignedJsonDefault(Context context, String url, JSONObject body, String query) {
      // The context is not passed on; the call goes straight to the signed path.
      return postSignedJson(url, body, 30000, query);
   }
}
