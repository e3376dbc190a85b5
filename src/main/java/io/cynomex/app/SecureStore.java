/*
 * Encrypts string values under one Android Keystore AES key and keeps the resulting envelopes in a
 * private SharedPreferences file, so callers read and write secrets by name. put encrypts and
 * commits, and get splits the envelope and decrypts it. Both obtain the key through
 * getOrCreateKey, which loads or generates it once per process and then caches it. Every public
 * method is a synchronized static, so key creation and prefs edits never interleave within this
 * class.
 */
package io.cynomex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Android Keystore-backed encrypted key/value store using an AES-256-GCM key;
 * each value is stored as {@code base64(iv) "." base64(ciphertext+tag)} inside
 * {@code tg_tunnel_secure} prefs.
 *
 * <p>All access is synchronized.
 */
public final class SecureStore {
    private static final String TAG = "TgSecureStore";
    private static final String PREFS = "tg_tunnel_secure";
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Changing the alias makes getOrCreateKey generate a new key, after which every stored value
     * fails to decrypt and is dropped by get.
     */
    private static final String KEY_ALIAS = "cynomex_store_key_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;
    private static final String SEP = ".";

    public static final String KEY_DEVICE_TOKEN = "device_token";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_SUBSCRIPTION = "subscription";
    public static final String KEY_GATEWAYS = "gateways";

    /** Cached after first use. */
    private static volatile SecretKey cachedKey;

    private SecureStore() {}

    /** @return true when persisted successfully; false on envelope/keystore/write failure. */
    public static synchronized boolean put(Context ctx, String name, String value) {
        // A null value means delete, and it counts as success.
        if (value == null) {
            remove(ctx, name);
            return true;
        }
        try {
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher supplies a fresh one on each call; it has to be read
            // back with getIV and stored, because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            String envelope = Base64.encodeToString(iv, Base64.NO_WRAP)
                    + SEP + Base64.encodeToString(ct, Base64.NO_WRAP);
            SharedPreferences prefs = prefs(ctx);
            // commit writes synchronously, and its boolean result is what lets callers detect a
            // failed write.
            return prefs.edit().putString(name, envelope).commit();
        } catch (Exception e) {
            Log.w(TAG, "encrypt failed for " + name + ": " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * @return decrypted value, or null when absent or undecryptable; undecryptable
     * entries are removed.
     */
    public static synchronized String get(Context ctx, String name) {
        SharedPreferences prefs = prefs(ctx);
        String envelope = prefs.getString(name, null);
        if (envelope == null) return null;
        int sep = envelope.indexOf(SEP);
        // A separator at index 0, or none at all, leaves no IV to decode, so the entry is
        // discarded just as a failed decryption would be.
        if (sep <= 0) {
            prefs.edit().remove(name).commit();
            return null;
        }
        try {
            byte[] iv = Base64.decode(envelope.substring(0, sep), Base64.NO_WRAP);
            byte[] ct = Base64.decode(envelope.substring(sep + 1), Base64.NO_WRAP);
            SecretKey key = getOrCreateKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // GCM checks the tag in doFinal, so a value sealed under another key, or with any byte
            // changed, throws and is removed below rather than returning wrong text.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] pt = cipher.doFinal(ct);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "decrypt failed for " + name + ": " + e.getClass().getSimpleName());
            prefs.edit().remove(name).commit();
            return null;
        }
    }

    public static synchronized void remove(Context ctx, String name) {
        prefs(ctx).edit().remove(name).commit();
    }

    public static synchronized void clear(Context ctx) {
        prefs(ctx).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey getOrCreateKey() throws Exception {
        // The volatile field is read once, so the null check and the return see the same
        // reference.
        SecretKey cached = cachedKey;
        if (cached != null) return cached;
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        Key existing = ks.getKey(KEY_ALIAS, null);
        SecretKey key;
        // An existing entry under the alias is reused across restarts. A new key is generated only
        // when the entry is absent or is not a secret key.
        if (existing instanceof SecretKey) {
            key = (SecretKey) existing;
        } else {
            KeyGenerator gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            // The key is limited to GCM with no padding, which matches TRANSFORMATION; the
            // Keystore refuses to init a cipher in any other mode with this key.
            gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = gen.generateKey();
        }
        cachedKey = key;
        return key;
    }
}
