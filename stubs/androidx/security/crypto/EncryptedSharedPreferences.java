package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for androidx.security-crypto's EncryptedSharedPreferences: SharedPreferences whose keys
 * and values are stored encrypted in a plain preferences file. Keys are encrypted
 * deterministically (AES-GCM with an IV derived from the key name by HMAC-SHA256, the synthetic-IV
 * idea of AES-SIV), so a name always maps to the same stored key; values use AES-GCM with a random
 * IV, bound to their encrypted key. Both sub-keys are derived from the MasterKey.
 */
public final class EncryptedSharedPreferences implements SharedPreferences {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences delegate;
    private final SecretKey keyKey;
    private final SecretKey valueKey;
    private final List<OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    private EncryptedSharedPreferences(SharedPreferences delegate, SecretKey keyKey, SecretKey valueKey) {
        this.delegate = delegate;
        this.keyKey = keyKey;
        this.valueKey = valueKey;
    }

    public static SharedPreferences create(Context context, String fileName, MasterKey masterKey,
                                           PrefKeyEncryptionScheme prefKeyEncryptionScheme,
                                           PrefValueEncryptionScheme prefValueEncryptionScheme)
            throws GeneralSecurityException, IOException {
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE),
                derive(masterKey.getKey(), prefKeyEncryptionScheme.name()),
                derive(masterKey.getKey(), prefValueEncryptionScheme.name()));
    }

    private static SecretKey derive(SecretKey masterKey, String label) throws GeneralSecurityException {
        return new SecretKeySpec(hmac(masterKey, label.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static byte[] hmac(SecretKey key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] seal(SecretKey key, byte[] iv, byte[] plain, byte[] associatedData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(associatedData);
        byte[] sealed = cipher.doFinal(plain);
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    private static byte[] open(SecretKey key, byte[] stored, byte[] associatedData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, stored, 0, IV_LENGTH));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
    }

    private String encryptKey(String key) {
        try {
            byte[] plain = key.getBytes(StandardCharsets.UTF_8);
            byte[] iv = Arrays.copyOf(hmac(keyKey, plain), IV_LENGTH);
            return Base64.encodeToString(seal(keyKey, iv, plain, new byte[0]), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt key. " + e.getMessage(), e);
        }
    }

    private String decryptKey(String encryptedKey) {
        try {
            return new String(open(keyKey, Base64.decode(encryptedKey, Base64.NO_WRAP), new byte[0]), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not decrypt key. " + e.getMessage(), e);
        }
    }

    /** A value is stored as one type letter followed by its text, sealed with its encrypted key as associated data. */
    private String encryptValue(String encryptedKey, char type, String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] plain = (type + text).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(seal(valueKey, iv, plain, encryptedKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not encrypt value. " + e.getMessage(), e);
        }
    }

    private Object decryptValue(String encryptedKey, String encryptedValue) {
        String plain;
        try {
            plain = new String(open(valueKey, Base64.decode(encryptedValue, Base64.NO_WRAP),
                    encryptedKey.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Could not decrypt value. " + e.getMessage(), e);
        }
        String text = plain.substring(1);
        switch (plain.charAt(0)) {
            case 'i':
                return Integer.parseInt(text);
            case 'l':
                return Long.parseLong(text);
            case 'f':
                return Float.parseFloat(text);
            case 'b':
                return Boolean.parseBoolean(text);
            case 'S':
                try {
                    JSONArray array = new JSONArray(text);
                    Set<String> set = new LinkedHashSet<>();
                    for (int i = 0; i < array.length(); i++) {
                        set.add(array.getString(i));
                    }
                    return set;
                } catch (JSONException e) {
                    throw new SecurityException("Could not decode value. " + e.getMessage(), e);
                }
            default:
                return text;
        }
    }

    private Object get(String key) {
        String encryptedKey = encryptKey(key);
        String encryptedValue = delegate.getString(encryptedKey, null);
        return encryptedValue == null ? null : decryptValue(encryptedKey, encryptedValue);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : delegate.getAll().entrySet()) {
            all.put(decryptKey(entry.getKey()), decryptValue(entry.getKey(), (String) entry.getValue()));
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        Object value = get(key);
        return value == null ? defValue : (String) value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = get(key);
        return value == null ? defValues : (Set<String>) value;
    }

    @Override
    public int getInt(String key, int defValue) {
        Object value = get(key);
        return value == null ? defValue : (Integer) value;
    }

    @Override
    public long getLong(String key, long defValue) {
        Object value = get(key);
        return value == null ? defValue : (Long) value;
    }

    @Override
    public float getFloat(String key, float defValue) {
        Object value = get(key);
        return value == null ? defValue : (Float) value;
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        Object value = get(key);
        return value == null ? defValue : (Boolean) value;
    }

    @Override
    public boolean contains(String key) {
        return delegate.contains(encryptKey(key));
    }

    @Override
    public Editor edit() {
        return new EncryptedEditor(delegate.edit());
    }

    @Override
    public synchronized void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    private final class EncryptedEditor implements Editor {
        private final Editor editor;
        private final List<String> changedKeys = new ArrayList<>();

        EncryptedEditor(Editor editor) {
            this.editor = editor;
        }

        private Editor put(String key, char type, String text) {
            String encryptedKey = encryptKey(key);
            editor.putString(encryptedKey, encryptValue(encryptedKey, type, text));
            changedKeys.add(key);
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            return value == null ? remove(key) : put(key, 's', value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            return values == null ? remove(key) : put(key, 'S', new JSONArray(values).toString());
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, 'i', Integer.toString(value));
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, 'l', Long.toString(value));
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, 'f', Float.toString(value));
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, 'b', Boolean.toString(value));
        }

        @Override
        public Editor remove(String key) {
            editor.remove(encryptKey(key));
            changedKeys.add(key);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            boolean committed = editor.commit();
            notifyListeners();
            return committed;
        }

        @Override
        public void apply() {
            editor.apply();
            notifyListeners();
        }

        private void notifyListeners() {
            List<OnSharedPreferenceChangeListener> current;
            synchronized (EncryptedSharedPreferences.this) {
                current = new ArrayList<>(listeners);
            }
            for (OnSharedPreferenceChangeListener listener : current) {
                for (String key : changedKeys) {
                    listener.onSharedPreferenceChanged(EncryptedSharedPreferences.this, key);
                }
            }
            changedKeys.clear();
        }
    }

    public enum PrefKeyEncryptionScheme {
        AES256_SIV
    }

    public enum PrefValueEncryptionScheme {
        AES256_GCM
    }
}
