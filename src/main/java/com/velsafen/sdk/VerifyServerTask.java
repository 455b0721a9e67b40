/*
 * Runs a server handshake that must succeed before the SDK is initialized. The constructor builds
 * a random hex nonce. doInBackground RSA-encrypts the nonce with the hex server key and posts it
 * as JSON to a URL built from sessionKey. onPostExecute decrypts the reply's nested payload and
 * compares its last 64 hex digits with a salted hash of the nonce and SdkState.baseUrl. On a match
 * it stores SdkState values and calls VelsafenController.initialize; failures reach the verify
 * listener as -8, -9 or -11.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import javax.crypto.Cipher;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.json.JSONException;
import org.json.JSONObject;

final class VerifyServerTask extends AsyncTask<Object, Void, Object> {

    private final String endpointPrefix = AesCipher.decrypt("");
    private VerifyServerInterfaceListener verifyListener;
    private InitializeDeveloperInterfaceListener developerListener;
    private Context context;
    private String nonce;
    private String sessionKey;
    private String serverKey;
    private String fgsId;
    private String terminalId;
    private String deviceId;
    private String appId;

    public VerifyServerTask(Context context, VerifyServerInterfaceListener listener, String fgsId, String tid, String did, InitializeDeveloperInterfaceListener dlistener, String sessionKey, String appId, String serverKey, int nonceLength) {
        this.context = context;
        this.sessionKey = sessionKey;
        int halfLength = nonceLength - 1;
        // The nonce is a randomHex string of length nonceLength - 1, prefixed by one more random
        // byte.
        String half = ConfigUtils.randomHex(halfLength);
        byte val = 0;
        byte leadingByte = ConfigUtils.hexToBytes(ConfigUtils.randomHex(1))[val];
        // Adding 128 to a negative byte clears its top bit, e.g. 0xC5 (-59) becomes 69 (0x45), so
        // the nonce's first byte is always in 0..127.
        if (leadingByte < 0) {
            leadingByte = (byte) (leadingByte + 128);
            ConfigUtils.toHexByte(leadingByte);
        }
        String prefix = ConfigUtils.toHexByte(leadingByte);
        this.nonce = prefix + half;
        this.nonce = nonce;
        this.serverKey = serverKey;
        this.verifyListener = listener;
        this.fgsId = fgsId;
        this.terminalId = tid;
        this.deviceId = did;
        this.developerListener = dlistener;
        this.appId = appId;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return sendVerifyRequest();
    }

    @Override
    protected final void onPostExecute(Object result) {
        String response = (String) result;
        super.onPostExecute(response);
        String logMessage = AesCipher.decrypt("") + response;
        // The string "-7" from the HTTP layer is mapped to -8; any other reply goes to JSON
        // parsing.
        if (!TextUtils.isEmpty(response) && response.equals(String.valueOf(-7))) {
            verifyListener.onReceiveVerifyServerResponse(-8);
        } else {
            JSONObject json;
            String status;
            String payload;
            String expiry;
            try {
                json = new JSONObject(response);
                status = json.getString(AesCipher.decrypt(""));
                json.getString(AesCipher.decrypt(""));
                payload = json.getString(AesCipher.decrypt(""));
                // The payload field holds a JSON string. Its inner object gives the hex
                // ciphertext, which reuses payload, and an ISO-8601 period for expiry.
                JSONObject inner = new JSONObject(payload);
                payload = inner.getString(AesCipher.decrypt(""));
                expiry = inner.getString(AesCipher.decrypt(""));
            } catch (JSONException e) {
                e.printStackTrace();
                verifyListener.onReceiveVerifyServerResponse(-11);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                verifyListener.onReceiveVerifyServerResponse(-11);
                return;
            }
            json.toString();

            // Any status other than the decrypted success value, compared case-insensitively, is
            // reported as -11.
            if (status.equalsIgnoreCase(AesCipher.decrypt(""))) {

                try {
                    // 65537 is the RSA public exponent
                    byte[] decrypted = RsaHelper.rsaCrypt(ConfigUtils.hexToBytes(serverKey), 65537, ConfigUtils.hexToBytes(payload), Cipher.DECRYPT_MODE);
                    // The checksum is the last 32 bytes (64 hex digits) of the decrypted block; a
                    // shorter result throws, and the catch reports -9.
                    String hashHex = ConfigUtils.toHex(decrypted);
                    String checksum = hashHex.substring(hashHex.length() - 64);
                    String serverNonce = nonce;
                    // These SdkState values are set before the checksum comparison, so they remain
                    // changed even when -9 is reported.
                    SdkState.serverUrl = sessionKey;
                    SdkState.sessionId = serverKey;
                    SdkState.merchantKey = nonce;
                    // An expiry of "PT1H" adds 3,600,000 ms to now. Joda's toStandardDuration
                    // throws for periods with years or months, which ends in -9.
                    Period prd = ISOPeriodFormat.standard().parsePeriod(expiry);
                    SdkState.lastUpdateTime = System.currentTimeMillis() + prd.toStandardDuration().getMillis();
                    byte[] data = ConfigUtils.hashWithSalt(nonce, SdkState.baseUrl);
                    String verifyHex = ConfigUtils.toHex(data);
                    // The expected value is recomputed from the local nonce and baseUrl, and hex
                    // case is ignored.
                    if (verifyHex.equalsIgnoreCase(checksum)) {
                        SdkState.apiKey = SdkState.baseUrl;
                        // On success no verify-listener callback is made; control passes to the
                        // controller with the developer listener.
                        VelsafenController.getInstance().initialize(context, fgsId, terminalId, deviceId, developerListener, sessionKey, appId);
                    } else {
                        verifyListener.onReceiveVerifyServerResponse(-9);
                    }
                } catch (Exception e) {
                    verifyListener.onReceiveVerifyServerResponse(-9);
                    e.printStackTrace();
                }
            } else {
                verifyListener.onReceiveVerifyServerResponse(-11);
            }
        }
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    private String sendVerifyRequest() {
        // The URL is sessionKey followed by two decrypted segments.
        String url = sessionKey + AesCipher.decrypt("") + AesCipher.decrypt("");

        // rsaEncrypt returns null whenever RSA fails, because its catch block is empty.
        byte[] enc = rsaEncrypt(serverKey, nonce);
        String encryptedHex = ConfigUtils.toHex(enc);

        JSONObject params = new JSONObject();
        try {
			params.put(AesCipher.decrypt(""), encryptedHex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = this.context;

        // The post uses a 30000 ms timeout, and its reply string is handed to onPostExecute.
        String response = HttpPoster.postJson(url, params, 30000);
        return response;
    }

    private static byte[] rsaEncrypt(String serverKey, String nonce) {
        byte[] result = null;
        try {
            result = RsaHelper.rsaCrypt(ConfigUtils.hexToBytes(serverKey), 65537, ConfigUtils.hexToBytes(nonce), Cipher.ENCRYPT_MODE);
        } catch (Exception e) {

        }

        return result;
    }
}
