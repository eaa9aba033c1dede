package com.priviria.streamtv.store;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM text encryption with a key generated in and kept by the AndroidKeyStore, so the key
 * never leaves the keystore. Output is Base64 of the 12-byte IV followed by the ciphertext and
 * its tag. The key is looked up (or created) on first use, so getInstance never throws.
 */
public final class KeystoreCrypto {

    private static final String PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "addon_transport_url_key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static final KeystoreCrypto INSTANCE = new KeystoreCrypto();

    private SecretKey key;

    /**
     * Any failure to encrypt or decrypt, with the underlying exception as its cause.
     */
    public static final class CryptoException extends Exception {
        CryptoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private KeystoreCrypto() {
    }

    public static KeystoreCrypto getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plainText) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The keystore picks a random IV for every encryption.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new CryptoException("Encryption failed", e);
        }
    }

    /**
     * Every failure, including bad Base64, a short or altered payload and a lost key, comes back
     * as CryptoException.
     */
    public String decrypt(String encoded) throws CryptoException {
        try {
            byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(),
                    new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CryptoException("Decryption failed", e);
        }
    }

    /**
     * Loads the key from the keystore, generating it there on first use.
     */
    private synchronized SecretKey getKey() throws Exception {
        if (key != null) return key;
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            key = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        } else {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
            generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = generator.generateKey();
        }
        return key;
    }
}
