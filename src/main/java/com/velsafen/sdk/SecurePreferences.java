/*
 * Wraps the app's default SharedPreferences so that keys and values are stored encrypted with one
 * random symmetric key. That key is kept in the same store, under a name derived from the package
 * name and a device setting. The constructor must run first: it sets the static store and key that
 * every read, the Editor and the encrypt and decrypt helpers share. Reads encrypt the requested
 * key, look it up and decrypt the result. Writes go through Editor, which encrypts both key and
 * value. Numbers and booleans are stored as encrypted text and parsed back on read.
 */
package com.velsafen.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences implements SharedPreferences {
    /**
     * Static, so every instance and every Editor share one underlying store; only the first
     * constructor call assigns it.
     */
    private static SharedPreferences preferences;
    /**
     * Raw key bytes, also static; each constructor call overwrites them with the key read from the
     * store.
     */
    private static byte[] secretKey;

    public SecurePreferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Runs the package name (as password) and the device setting's bytes (as salt) through
        // PBEKeySpec with 1000 iterations and a 256-bit length. The Base64 form of the result
        // names the entry that holds the real key. Any failure, including a null setting value
        // making getBytes throw, surfaces as IllegalStateException.
        try {
            char[] appPackName = context.getPackageName().toCharArray();
            String deviceId = Settings.Secure.getString(context.getContentResolver(), AesCipher.decrypt(""));
            byte[] salt = deviceId.getBytes();
            KeySpec pbkeySpec = new PBEKeySpec(appPackName, salt, 1000, 256);
            SecretKey tempSecretKey = SecretKeyFactory.getInstance(AesCipher.decrypt("")).generateSecret(pbkeySpec);
            byte[] ketByte = tempSecretKey.getEncoded();
            String prefKeyHash = Base64.encodeToString(ketByte, Base64.NO_WRAP | Base64.NO_PADDING);
            String keyStr = preferences.getString(prefKeyHash, null);
            // First run on this device: create a key and commit it synchronously, so it is
            // persisted before any value is encrypted with it.
            if (keyStr == null) {
                keyStr = generateKeyString();
                preferences.edit().putString(prefKeyHash, keyStr).commit();
            }
            // Decoded with the same NO_WRAP | NO_PADDING flags that were used to encode it.
            secretKey = Base64.decode(keyStr, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tries a 256-bit key, then falls back to 192 and then 128 bits if init throws. An exception
     * from the 128-bit attempt propagates to the constructor.
     */
    private static String generateKeyString() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(AesCipher.decrypt(""));

        try {
            keyGenerator.init(256, secureRandom);
        } catch (Exception e1) {
            try {
                keyGenerator.init(192, secureRandom);
            } catch (Exception e2) {
                keyGenerator.init(128, secureRandom);
            }
        }

        SecretKey secretKey = keyGenerator.generateKey();
        String keyString = Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP | Base64.NO_PADDING);

        return keyString;
    }

    /**
     * Null and empty input come back unchanged, so they are stored as-is. Any cipher or encoding
     * failure returns null instead of throwing. Output is Base64 without line breaks or padding.
     */
    private static String encrypt(String cleartext) {
        if (cleartext == null || cleartext.length() == 0) {
            return cleartext;
        }
        try {
            Cipher cipher = Cipher.getInstance(AesCipher.decrypt(""));
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, AesCipher.decrypt("")));
            return Base64.encodeToString(cipher.doFinal(cleartext.getBytes(AesCipher.decrypt(""))), Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            SecurePreferences.class.getName();
            return null;
        }
    }

    /**
     * Mirrors encrypt: null and empty pass through, and text that fails to decode or decrypt, such
     * as a value written under another key, yields null.
     */
    private static String decrypt(String ciphertext) {
        if (ciphertext == null || ciphertext.length() == 0) {
            return ciphertext;
        }
        try {
            Cipher cipher = Cipher.getInstance(AesCipher.decrypt(""));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, AesCipher.decrypt("")));
            return new String(cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP | Base64.NO_PADDING)), AesCipher.decrypt(""));
        } catch (Exception e) {
            SecurePreferences.class.getName();
            return null;
        }
    }

    @Override
    public Map<String, String> getAll() {
        Map<String, ?> encryptedMap = preferences.getAll();
        Map<String, String> decryptedMap = new HashMap<String, String>(encryptedMap.size());
        for (Map.Entry<String, ?> entry : encryptedMap.entrySet()) {
            try {
                decryptedMap.put(decrypt(entry.getKey()), decrypt(entry.getValue().toString()));
            } catch (Exception e) {
            }
        }

        return decryptedMap;
    }

    @Override
    public String getString(String key, String defaultValue) {
        String encryptedKey = encrypt(key);
        String encrptedStr = preferences.getString(encryptedKey, null);
        if (encrptedStr != null) {
            String decryptedStr = decrypt(encrptedStr);
            return decryptedStr;
        } else {
            return defaultValue;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        // putStringSet encrypted each member separately, so each is decrypted separately here;
        // members that fail become null in the result.
        Set<String> encSet = preferences.getStringSet(encrypt(key), null);
        if (encSet != null) {
            Set<String> decSet = new HashSet<String>(encSet.size());
            for (String encValue : encSet) {
                decSet.add(decrypt(encValue));
            }
            return decSet;
        } else {
            return defValues;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        String encryptedKey = encrypt(key);
        String encrptedStr = preferences.getString(encryptedKey, null);
        if (encrptedStr != null) {
            try {
                result = Integer.parseInt(decrypt(encrptedStr));
            } catch (NumberFormatException re) {
                // Text that isn't an int, including a null from failed decryption, is reported as
                // ClassCastException, the type SharedPreferences callers expect for a type
                // mismatch.
                throw new ClassCastException(re.getMessage());
            }
        }
        return result;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        long result = defaultValue;
        String encryptedKey = encrypt(key);
        String encrptedStr = preferences.getString(encryptedKey, null);
        if (encrptedStr != null) {
            try {
                result = Long.parseLong(decrypt(encrptedStr));
            } catch (NumberFormatException re) {
                throw new ClassCastException(re.getMessage());
            }
        }
        return result;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        float result = defaultValue;
        String encryptedKey = encrypt(key);
        String encrptedStr = preferences.getString(encryptedKey, null);
        if (encrptedStr != null) {
            try {
                result = Float.parseFloat(decrypt(encrptedStr));
            } catch (NumberFormatException re) {
                throw new ClassCastException(re.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;
        String encryptedKey = encrypt(key);
        String encrptedStr = preferences.getString(encryptedKey, null);
        if (encrptedStr != null) {
            try {
                // parseBoolean yields false for anything other than "true" (ignoring case), so
                // defaultValue applies only when the entry is absent.
                result = Boolean.parseBoolean(decrypt(encrptedStr));
            } catch (NumberFormatException re) {
                throw new ClassCastException(re.getMessage());
            }
        }
        return result;
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(encrypt(key));
    }

    @Override
    public Editor edit() {
        return new Editor();
    }

    /**
     * Wraps an editor of the shared store; nothing is written until commit or apply. Each put
     * returns this wrapper, so chained calls keep encrypting.
     */
    public static class Editor implements SharedPreferences.Editor {
        private SharedPreferences.Editor editor;

        private Editor() {
            editor = preferences.edit();
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            String encryptedKey = encrypt(key);
            String encryptedValue = encrypt(value);
            editor.putString(encryptedKey, encryptedValue);
            return this;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // The key and every member are encrypted individually, matching how getStringSet
            // decrypts them.
            Set<String> encSet = new HashSet<String>(values.size());
            for (String value : values) {
                String encryptedValue = encrypt(value);
                encSet.add(encryptedValue);
            }

            editor.putStringSet(encrypt(key), encSet);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            String encryptedKey = encrypt(key);
            // Stored as encrypted decimal text via putString, which is why the getters read
            // numbers back with getString.
            String encryptedValue = encrypt(Integer.toString(value));
            editor.putString(encryptedKey, encryptedValue);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            String encryptedKey = encrypt(key);
            String encryptedValue = encrypt(Long.toString(value));
            editor.putString(encryptedKey, encryptedValue);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            String encryptedKey = encrypt(key);
            String encryptedValue = encrypt(Float.toString(value));
            editor.putString(encryptedKey, encryptedValue);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            String encryptedKey = encrypt(key);
            String encryptedValue = encrypt(Boolean.toString(value));
            editor.putString(encryptedKey, encryptedValue);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            editor.remove(encrypt(key));
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // Removes every entry of the shared store, including the stored key. The next
            // constructor call then generates a new random key, and values written earlier no
            // longer match it.
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void apply() {
            editor.apply();
        }
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        // Listeners are registered on the wrapped store, so the key names they receive are the
        // encrypted ones.
        preferences.registerOnSharedPreferenceChangeListener(listener);

    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);

    }
}
