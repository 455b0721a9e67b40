/*
 * Sends URL-encoded form data by HTTPS POST and returns the server's reply body as one string, or
 * null or an error-code string on failure. sendRequest delegates to postFormWithTimeout with a
 * 70-second read timeout, while sendRequestDefault goes to postFormData, which adds no token or
 * signature and does no certificate check. The signed path derives a token from
 * SdkState.merchantKey and SdkState.apiKey, appends it to both the query and the params, connects,
 * checks the certificate through ConfigUtils, and only then writes the body. Both workers share
 * encodeFormParams and the same read loop, and each sets a JVM-wide system property before
 * connecting.
 */
package com.velsafen.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

final class FormPoster {
    /**
     * Negative codes that travel as decimal strings in place of a response body; LoginTask
     * compares the reply text with String.valueOf of these values. They are non-final statics, so
     * any code can reassign them.
     */
    public static int errorConnection    =   -6;
    public static int errorUnavailable   =   -7;

    public static int errorEmpty         =   -5;

    public static String sendRequest(Context context, String url, List<NameValuePair> params, String query) {
        // The Context argument is not used, and the read timeout is fixed at 70000 ms; query
        // becomes the base of the signed query.
        return postFormWithTimeout(url, params, 70000, query);
    }

    public static String sendRequestDefault(Context context, String url, List<NameValuePair> params) {
        return postFormData(url, params);
    }

    /**
     * Returns null on any exception, including HTTP error statuses, because getInputStream throws
     * for those.
     */
    private static String postFormData(String url, List<NameValuePair> params) {
      HttpsURLConnection conn = null;

      // Sets a process-wide system property on every call, so it also affects other connections in
      // the same JVM.
      System.setProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
        
        try {
			conn =
				(HttpsURLConnection)
					new URL(url).openConnection();

			conn.setRequestMethod(AesCipher.decrypt(""));
			conn.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
			conn.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
			conn.setConnectTimeout(15000);     // 15 seconds
			conn.setReadTimeout(70000);        // 70 seconds
			conn.setUseCaches(false);
			conn.setDoInput(true);      // Allow Inputs
			conn.setDoOutput(true);     // Allow Outputs

			// With doOutput set, writing the body makes this a POST; writeBytes keeps only the low
			// eight bits of each char, so the encoded text must stay single-byte.
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(encodeFormParams(params));
			wr.flush();
			wr.close();

			InputStream is = conn.getInputStream();
			// Read Server Response
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;
			StringBuffer response = new StringBuffer();
			// readLine strips line terminators and each line is re-joined with a carriage return,
			// so a reply "a\nb" comes back as "a\rb\r".
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}
			rd.close();

			return response.toString();

		} catch (Exception e) {
	        e.printStackTrace();
            return null;
		} finally {
		    if (conn != null)
		        conn.disconnect();
		}
    }
    
    /**
     * Appends a token and a signature to the caller's params list, so the list must be mutable and
     * must not be reused across calls or it will carry duplicate entries.
     */
    public static String postFormWithTimeout(String url, List<NameValuePair> params, int timeout, String query) {
        HttpsURLConnection conn = null;

        System.setProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));

        // SdkState.merchantKey and SdkState.apiKey must already be set; the token is a hex form of
        // their salted hash.
        String token = ConfigUtils.hashToHex(ConfigUtils.hashWithSalt(SdkState.merchantKey, SdkState.apiKey));


        // The token is joined onto the query before signing, so the signature covers it.
        query = query + AesCipher.decrypt("") + token;

        params.add(new BasicNameValuePair(AesCipher.decrypt(""), token));
        params.add(new BasicNameValuePair(AesCipher.decrypt(""), ConfigUtils.buildSignedQuery(query)));

        try {
            conn =
                    (HttpsURLConnection)
                            new URL(url).openConnection();

            conn.setRequestMethod(AesCipher.decrypt(""));
            conn.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
            conn.setRequestProperty(AesCipher.decrypt(""), AesCipher.decrypt(""));
            conn.setConnectTimeout(15000);     // 15 seconds
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setDoInput(true);      // Allow Inputs
            conn.setDoOutput(true);     // Allow Outputs
            
            // Connecting first lets the certificate check run before any body is written; if it
            // fails, no form data is sent and errorConnection is returned as text.
            conn.connect();

            boolean verified = ConfigUtils.verifyCertificate(conn);
            if (!verified)
                return String.valueOf(errorConnection);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(encodeFormParams(params));
            wr.flush();
            wr.close();

            InputStream is = conn.getInputStream();
            // Read Server Response
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuffer response = new StringBuffer();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            rd.close();

            return response.toString();

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception is reported as errorConnection when the certificate check on conn
            // fails, otherwise as null.
            if (!ConfigUtils.verifyCertificate(conn))
                return String.valueOf(errorConnection);
            else
                return null;
        } finally {
            // Runs after the early certificate return as well, so the connection is released on
            // every path.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Places the separator only between pairs, so an empty list gives an empty string; names and
     * values are encoded with the same charset name, and an unsupported name throws
     * UnsupportedEncodingException.
     */
    private static String encodeFormParams(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        boolean first = true;
        for (NameValuePair pair: params) {
            if (first)
                first = false;
            else
                result.append(AesCipher.decrypt(""));

            result.append(URLEncoder.encode(pair.getName(), AesCipher.decrypt("")));
            result.append(AesCipher.decrypt(""));
            result.append(URLEncoder.encode(pair.getValue(), AesCipher.decrypt("")));
        }

        return result.toString();

    }
}
