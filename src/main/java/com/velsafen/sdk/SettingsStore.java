/*
 * Keeps a single lazily built instance that caches user, account, reference and device settings
 * read from SecurePreferences when it is first created. Getters return the cached fields, while
 * each store or set method updates its field and then writes through a new SecurePreferences
 * editor with commit. isCardReaderEnabled and nextCounter go back to storage on every call instead
 * of using the cache. isDeviceRegistered also depends on AppConfig.
 */
package com.velsafen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

final class SettingsStore {
    private static SettingsStore instance = null;

    /**
     * Builds the instance on the first call and returns it on later calls. The context from that
     * first call is kept for every later read and write, and contexts passed later are ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    private String userName;
    private String ref1Name;
    private String ref1Value;
    private String ref2Name;
    private String ref2Value;
    private String ref3Name;
    private String ref3Value;
    private String ref4Name;
    private String ref4Value;
    private boolean useRef1;
    private boolean useRef2;
    private boolean useRef3;
    private boolean useRef4;
    private Context context;
    private String accountId;
    private String countryCode;
    /**
     * This field is public, so other code can change it directly without writing to storage;
     * isDeviceRegistered reads this field.
     */
    public boolean deviceRegistered;
    /**
     * Holds the fallback nextCounter uses when no counter has been stored; it is loaded once in
     * the constructor.
     */
    private String defaultCounter;
    private String sessionToken;
    private boolean cardReaderEnabled;
    private boolean activated;

    /**
     * Reads every setting once. When a key is absent, strings fall back to empty or a decrypted
     * default and the boolean flags fall back to false.
     */
    private SettingsStore(Context context) {
        this.context = context;
        SharedPreferences sharedPrefs = new SecurePreferences(context);
        this.sessionToken = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.userName = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.defaultCounter = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.ref1Name = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref1Value = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref2Name = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref2Value = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref3Name = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref3Value = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref4Name = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.ref4Value = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.useRef1 = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.useRef2 = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.useRef3 = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.useRef4 = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        this.accountId = sharedPrefs.getString(AesCipher.decrypt(""), AesCipher.decrypt(""));
        this.countryCode = sharedPrefs.getString(AesCipher.decrypt(""), "");
        this.deviceRegistered = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        // Uses the stored card reader flag only when its key exists; otherwise the flag is false.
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

    /**
     * True only for a non-null, non-empty token; storeSessionToken or storeUserName set the token.
     */
    public final boolean hasSessionToken() {
        return !TextUtils.isEmpty(this.sessionToken);
    }

    /**
     * Saves the session token together with the name. An empty or null name is replaced by a
     * decrypted default before it is cached and stored.
     */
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

    /**
     * Caches the country code and registration flag and writes them together in one commit.
     */
    public final void storeCountryCode(String countryCode, boolean deviceRegistered) {
        this.countryCode = countryCode;
        this.deviceRegistered = deviceRegistered;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), countryCode);
        edit.putBoolean(AesCipher.decrypt(""), deviceRegistered);
        edit.commit();
    }

    public final String getCountryCode() {
        return this.countryCode;
    }

    /**
     * Reports registration only when the stored flag is true and AppConfig's loggingEnabled is
     * also true. Turning that flag off makes a registered device read as unregistered.
     */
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

    /**
     * storeRef1 to storeRef4 share one pattern: they cache the name and value pair, then commit
     * both under that slot's keys.
     */
    public final void storeRef1(String name, String value) {
        this.ref1Name = name;
        this.ref1Value = value;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.ref1Name);
        edit.putString(AesCipher.decrypt(""), this.ref1Value);
        edit.commit();
    }

    public final void storeRef2(String name, String value) {
        this.ref2Name = name;
        this.ref2Value = value;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.ref2Name);
        edit.putString(AesCipher.decrypt(""), this.ref2Value);
        edit.commit();
    }

    public final void storeRef3(String name, String value) {
        this.ref3Name = name;
        this.ref3Value = value;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.ref3Name);
        edit.putString(AesCipher.decrypt(""), this.ref3Value);
        edit.commit();
    }

    public final void storeRef4(String name, String value) {
        this.ref4Name = name;
        this.ref4Value = value;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), this.ref4Name);
        edit.putString(AesCipher.decrypt(""), this.ref4Value);
        edit.commit();
    }

    /**
     * setUseRef1 to setUseRef4 can only switch their flag on; no method here sets one back to
     * false.
     */
    public final void setUseRef1() {
        this.useRef1 = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.useRef1);
        edit.commit();
    }

    public final void setUseRef2() {
        this.useRef2 = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.useRef2);
        edit.commit();
    }

    public final void setUseRef3() {
        this.useRef3 = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.useRef3);
        edit.commit();
    }

    public final void setUseRef4() {
        this.useRef4 = true;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), this.useRef4);
        edit.commit();
    }

    /**
     * These flags come from the constructor or a setUseRef call, not from a fresh read of storage.
     */
    public final boolean isUseRef1() {
        return this.useRef1;
    }

    public final boolean isUseRef2() {
        return this.useRef2;
    }

    public final boolean isUseRef3() {
        return this.useRef3;
    }

    public final boolean isUseRef4() {
        return this.useRef4;
    }

    public final String getRef1Name() {
        return this.ref1Name;
    }

    public final String getRef2Name() {
        return this.ref2Name;
    }

    public final String getRef3Name() {
        return this.ref3Name;
    }

    public final String getRef4Name() {
        return this.ref4Name;
    }

    public final String getRef1Value() {
        return this.ref1Value;
    }

    public final String getRef2Value() {
        return this.ref2Value;
    }

    public final String getRef3Value() {
        return this.ref3Value;
    }

    public final String getRef4Value() {
        return this.ref4Value;
    }

    /**
     * Writes true to storage without updating cardReaderEnabled. isCardReaderEnabled rereads
     * storage, so its result does not depend on the cached field.
     */
    public final void markCardReaderSeen() {
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putBoolean(AesCipher.decrypt(""), true);
        edit.commit();
    }

    /**
     * Reloads the flag from storage on each call and refreshes the cached field, defaulting to
     * false when the key is absent.
     */
    public final boolean isCardReaderEnabled() {
        SharedPreferences sharedPrefs = new SecurePreferences(this.context);
        this.cardReaderEnabled = sharedPrefs.getBoolean(AesCipher.decrypt(""), false);
        return this.cardReaderEnabled;
    }

    /**
     * Reads the stored counter string, falling back to defaultCounter, adds one, commits the new
     * value and returns it. For example, stored "41" returns 42 and leaves "42" in storage. A
     * non-numeric value makes parseInt throw NumberFormatException, and 2147483647 wraps to
     * -2147483648.
     */
    public final int nextCounter() {
        int parseInt = Integer.parseInt(new SecurePreferences(this.context).getString(AesCipher.decrypt(""), this.defaultCounter)) + 1;
        SharedPreferences.Editor edit = new SecurePreferences(this.context).edit();
        edit.putString(AesCipher.decrypt(""), String.valueOf(parseInt));
        edit.commit();
        return parseInt;
    }
}
