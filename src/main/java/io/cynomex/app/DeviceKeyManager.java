/*
 * Keeps one EC P-256 signing key in the Android Keystore under a fixed alias and derives from it
 * the identity sent on activation. Both getDeviceInfo and sign first call ensureKey. That method
 * reuses a complete entry, deletes an incomplete one, and otherwise generates a key, first with a
 * random attestation challenge and then without one if that attempt throws. getDeviceInfo hashes
 * the public key's DER into the hex device key, PEM-wraps the same bytes and base64-encodes each
 * certificate of the chain. sign makes SHA256withECDSA signatures with the private key.
 */
package io.cynomex.app;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-device identity key, generated once in the Android Keystore.
 *
 * The {@link #getDeviceInfo() device_key} is the hex SHA-256 of the
 * SubjectPublicKeyInfo DER of the key's certificate.
 */
public final class DeviceKeyManager {

    private static final String TAG = "TgDeviceKey";
    /**
     * Every method reads the key by this alias. If the alias changes, ensureKey creates a new key,
     * which gives a different device_key.
     */
    private static final String ALIAS = "cynomex_device_key_v1";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /** DeviceInfo envelope for POST /api/v1/activate. */
    public static final class DeviceInfo {
        public final String deviceKey;
        public final String publicKeyPem;
        /**
         * One base64 entry per chain certificate that encoded successfully.
         */
        public final JSONArray attestation; // DER base64 certs (may be empty)
        /**
         * Manufacturer and model, at most 120 characters.
         */
        public final String label;

        DeviceInfo(String deviceKey, String publicKeyPem, JSONArray attestation, String label) {
            this.deviceKey = deviceKey;
            this.publicKeyPem = publicKeyPem;
            this.attestation = attestation;
            this.label = label;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("device_key", deviceKey)
                    .put("public_key_pem", publicKeyPem)
                    .put("attestation", attestation)
                    .put("label", label);
        }
    }

    private final Context appContext;

    public DeviceKeyManager(Context context) {
        // Keeps the application context, so no shorter-lived context such as an Activity is
        // retained.
        this.appContext = context.getApplicationContext();
    }

    /** Ensure the key exists and return its identity descriptor. */
    public DeviceInfo getDeviceInfo() throws GeneralSecurityException {
        KeyStore keyStore = ensureKey();
        // The first chain element is the leaf holding the key's own public key. Without a chain,
        // the single stored certificate is used.
        Certificate[] chain = keyStore.getCertificateChain(ALIAS);
        Certificate leaf = (chain != null && chain.length > 0)
                ? chain[0]
                : keyStore.getCertificate(ALIAS);
        if (leaf == null) {
            throw new GeneralSecurityException("Сертификат ключа устройства не найден");
        }

        // The X.509 SubjectPublicKeyInfo DER feeds both the hash and the PEM, so both describe the
        // same key. A 32-byte digest gives 64 lowercase hex characters, stable while the entry
        // exists.
        byte[] publicDer = leaf.getPublicKey().getEncoded();
        String deviceKey = hex(MessageDigest.getInstance("SHA-256").digest(publicDer));
        String pem = toPem(publicDer);

        JSONArray attestation = new JSONArray();
        if (chain != null) {
            for (Certificate c : chain) {
                try {
                    // A failed certificate is logged and skipped, so the array may be shorter than
                    // the chain or empty.
                    attestation.put(Base64.encodeToString(c.getEncoded(), Base64.NO_WRAP));
                } catch (Exception e) {
                    Log.w(TAG, "attestation cert encode failed: " + e.getClass().getSimpleName());
                }
            }
        }

        // trim drops the edge space when one of the two fields is empty.
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        String label = model.length() > 120 ? model.substring(0, 120) : model;
        return new DeviceInfo(deviceKey, pem, attestation, label);
    }

    /** Sign bytes with the device key (SHA256withECDSA). */
    public byte[] sign(byte[] data) throws GeneralSecurityException {
        KeyStore keyStore = ensureKey();
        // Android Keystore entries take a null password.
        Key key = keyStore.getKey(ALIAS, null);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("Приватный ключ устройства недоступен");
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) key);
        signature.update(data);
        return signature.sign();
    }

    /** Create the key on first use (idempotent). */
    private KeyStore ensureKey() throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // load(null) initializes the AndroidKeyStore; it must run before any alias lookup.
            keyStore.load(null);
            if (keyStore.containsAlias(ALIAS)) {
                Key existing = keyStore.getKey(ALIAS, null);
                Certificate cert = keyStore.getCertificate(ALIAS);
                // An entry is reused only if both the private key and a certificate with a public
                // key are present. Otherwise it is deleted and regenerated, which changes
                // device_key.
                if (existing instanceof PrivateKey && cert != null && cert.getPublicKey() != null) {
                    return keyStore;
                }
                keyStore.deleteEntry(ALIAS);
            }

            // Random attestation challenge so the key comes with an attestation chain.
            byte[] challenge = new byte[32];
            // A fresh 32-byte challenge is made for each generation and is not stored.
            new SecureRandom().nextBytes(challenge);
            try {
                generateKey(challenge);
            } catch (Exception e) {
                // Some devices/emulators can reject attestation challenges. Regular device-key
                // registration must still work; attestation is optional for this client.
                Log.w(TAG, "attestation keygen failed (" + e.getClass().getSimpleName() + "), retry without challenge");
                // Reloads the store and removes any partial entry from the failed attempt before
                // retrying without a challenge. If the retry throws, the outer catches handle it.
                keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
                keyStore.load(null);
                if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS);
                generateKey(null);
            }

            // A reloaded instance is returned so the caller sees the newly generated entry.
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            keyStore.load(null);
            return keyStore;
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is rethrown as is. Anything else is wrapped with its
            // message and cause.
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException("Не удалось создать ключ устройства: " + e.getMessage(), e);
        }
    }

    private void generateKey(byte[] challenge) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE);
        // The SHA-256 digest authorization must match the SHA256withECDSA algorithm used in sign.
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        if (challenge != null) spec.setAttestationChallenge(challenge);
        gen.initialize(spec.build());
        // Generation stores the pair under ALIAS, so the returned KeyPair is not needed.
        gen.generateKeyPair();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking stops sign extension: byte -1 prints as "ff" rather than "ffffffff".
            sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static String toPem(byte[] der) {
        String b64 = Base64.encodeToString(der, Base64.NO_WRAP);
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        // Splits the base64 into 64-character lines. Example: a 91-byte P-256 key gives 124
        // characters, so lines of 64 and 60.
        for (int i = 0; i < b64.length(); i += 64) {
            sb.append(b64, i, Math.min(b64.length(), i + 64)).append('\n');
        }
        sb.append("-----END PUBLIC KEY-----\n");
        return sb.toString();
    }
}
