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
        String half = SecurityHelper.randomHex(halfLength);
        byte val = 0;
        byte leadingByte = SecurityHelper.hexToBytes(SecurityHelper.randomHex(1))[val];
        if (leadingByte < 0) {
            leadingByte = (byte) (leadingByte + 128);
            SecurityHelper.toHexByte(leadingByte);
        }
        String prefix = SecurityHelper.toHexByte(leadingByte);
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

            if (status.equalsIgnoreCase(AesCipher.decrypt(""))) {

                try {
                    // 65537 is the RSA public exponent
                    byte[] decrypted = RsaHelper.rsaCrypt(SecurityHelper.hexToBytes(serverKey), 65537, SecurityHelper.hexToBytes(payload), Cipher.DECRYPT_MODE);
                    String hashHex = SecurityHelper.toHex(decrypted);
                    String checksum = hashHex.substring(hashHex.length() - 64);
                    String serverNonce = nonce;
                    Constants.serverUrl = sessionKey;
                    Constants.sessionId = serverKey;
                    Constants.merchantKey = nonce;
                    Period prd = ISOPeriodFormat.standard().parsePeriod(expiry);
                    Constants.lastUpdateTime = System.currentTimeMillis() + prd.toStandardDuration().getMillis();
                    byte[] data = SecurityHelper.hashWithSalt(nonce, Constants.baseUrl);
                    String verifyHex = SecurityHelper.toHex(data);
                    if (verifyHex.equalsIgnoreCase(checksum)) {
                        Constants.apiKey = Constants.baseUrl;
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
        String url = sessionKey + AesCipher.decrypt("") + AesCipher.decrypt("");

        byte[] enc = rsaEncrypt(serverKey, nonce);
        String encryptedHex = SecurityHelper.toHex(enc);

        JSONObject params = new JSONObject();
        try {
			params.put(AesCipher.decrypt(""), encryptedHex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Context context = this.context;

        String response = HttpPoster.postJson(url, params, 30000);
        return response;
    }

    private static byte[] rsaEncrypt(String serverKey, String nonce) {
        byte[] result = null;
        try {
            result = RsaHelper.rsaCrypt(SecurityHelper.hexToBytes(serverKey), 65537, SecurityHelper.hexToBytes(nonce), Cipher.ENCRYPT_MODE);
        } catch (Exception e) {

        }

        return result;
    }
}
