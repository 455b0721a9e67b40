package com.velsafen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

final class SettingsStore {
    private static SettingsStore instance = null;

    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    private String userName;
    private String lastCardId;
    private String lastCardName;
    private String keyPairA;
    private String keyPairB;
    private String keyPairC;
    private String keyPairD;
    private String keyPairE;
    private String keyPairF;
    private boolean flagG;
    private boolean flagH;
    private boolean flagI;
    private boolean flagJ;
    private Context context;
    private String accountId;
    private String deviceName;
    public boolean deviceRegistered;
    private String defaultCounter;
    private String sessionToken;
    private boolean cardReaderEnabled;
    private boolean activated;

    private SettingsStore(Context context) {
        this.context = context;
        SharedPreferences sharedPrefs = new SecurePreferences(context);
        this.sessionToken = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.userName = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.defaultCounter = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.lastCardId = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.lastCardName = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairA = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairB = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairC = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairD = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairE = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.keyPairF = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.flagG = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.flagH = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.flagI = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.flagJ = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.accountId = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.deviceName = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.deviceRegistered = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        if (sharedPrefs.contains(AesCipher.decrypt(""))) {
            this.cardReaderEnabled = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        } else {
            this.cardReaderEnabled = false;
        }
        this.activated = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
    }

    public final String getUserName() {
        return this.userName;
    }

    public final boolean isActivated() {
        return this.activated;
    }

    public final boolean hasSessionToken() {
        return !TextUtils.isEmpty(this.sessionToken);
    }

    public final void storeUserName(String sessionToken, String userName) {
        this.sessionToken = sessionToken;
        this.userName = TextUtils.isEmpty(userName) ? AesCipher.decrypt("") : userName;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.sessionToken);
        edit.putString(AesCipher.decrypt(""), this.userName);
        edit.commit();
    }

    public final void storeSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.sessionToken);
        edit.commit();
    }

    public final void storeDeviceName(String deviceName, boolean deviceRegistered) {
        this.deviceName = deviceName;
        this.deviceRegistered = deviceRegistered;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), deviceName);
        edit.putBoolean(AesCipher.decrypt(""), deviceRegistered);
        edit.commit();
    }

    public final String getDeviceName() {
        return this.deviceName;
    }

    public final boolean isDeviceRegistered() {
        return this.deviceRegistered && AppConfig.getInstance(null).loggingEnabled;
    }

    public final void storeAccountId(String accountId) {
        this.accountId = accountId;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.accountId);
        edit.commit();
    }

    public final String getAccountId() {
        return this.accountId;
    }

    public final void storeKeyPairAB(String keyPairA, String keyPairB) {
        this.lastCardId = keyPairA;
        this.lastCardName = keyPairB;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.lastCardId);
        edit.putString(AesCipher.decrypt(""), this.lastCardName);
        edit.commit();
    }

    public final void storeKeyPairCD(String keyPairC, String keyPairD) {
        this.keyPairA = keyPairC;
        this.keyPairB = keyPairD;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.keyPairA);
        edit.putString(AesCipher.decrypt(""), this.keyPairB);
        edit.commit();
    }

    public final void storeKeyPairEF(String keyPairE, String keyPairF) {
        this.keyPairC = keyPairE;
        this.keyPairD = keyPairF;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.keyPairC);
        edit.putString(AesCipher.decrypt(""), this.keyPairD);
        edit.commit();
    }

    public final void storeKeyPairGH(String keyPairG, String keyPairH) {
        this.keyPairE = keyPairG;
        this.keyPairF = keyPairH;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.keyPairE);
        edit.putString(AesCipher.decrypt(""), this.keyPairF);
        edit.commit();
    }

    public final void setFlagG() {
        this.flagG = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.flagG);
        edit.commit();
    }

    public final void setFlagH() {
        this.flagH = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.flagH);
        edit.commit();
    }

    public final void setFlagI() {
        this.flagI = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.flagI);
        edit.commit();
    }

    public final void setFlagJ() {
        this.flagJ = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.flagJ);
        edit.commit();
    }

    public final boolean isFlagG() {
        return this.flagG;
    }

    public final boolean isFlagH() {
        return this.flagH;
    }

    public final boolean isFlagI() {
        return this.flagI;
    }

    public final boolean isFlagJ() {
        return this.flagJ;
    }

    public final String getLastCardId() {
        return this.lastCardId;
    }

    public final String getKeyPairA() {
        return this.keyPairA;
    }

    public final String getKeyPairC() {
        return this.keyPairC;
    }

    public final String getKeyPairE() {
        return this.keyPairE;
    }

    public final String getLastCardName() {
        return this.lastCardName;
    }

    public final String getKeyPairB() {
        return this.keyPairB;
    }

    public final String getKeyPairD() {
        return this.keyPairD;
    }

    public final String getKeyPairF() {
        return this.keyPairF;
    }

    public final void markCardReaderSeen() {
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), true);
        edit.commit();
    }

    public final boolean isCardReaderEnabled() {
        SharedPreferences sharedPrefs = new SecurePreferences(this.context);
        this.cardReaderEnabled = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        return this.cardReaderEnabled;
    }

    public final int nextCounter() {
        int parseInt = Integer.parseInt(new SecurePreferences(this.context).getString(AesCipher.decrypt(""), this.defaultCounter)) + 1;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), String.valueOf(parseInt));
        edit.commit();
        return parseInt;
    }
}
