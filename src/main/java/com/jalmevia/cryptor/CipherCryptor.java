/*
 * Encrypts a string to a single line of Base64 and decrypts it back, using AES in ECB mode with
 * PKCS5 padding under one key built once from a fixed byte string. Callers get the shared object
 * from instance(). Each call builds its own Cipher, so the instance keeps only the immutable key
 * spec between calls. decrypt recovers only text that encrypt produced with the same key.
 */
package com.jalmevia.cryptor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * Symmetric encryption of the saved password with the app's fixed key. The cipher text comes out
 * as one line of Base64, since PasswordSaver reads back only the first line.
 */
public class CipherCryptor {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String CHARSET = "UTF-8";
    /**
     * The key bytes come from the platform default charset; this 16-character ASCII string yields
     * 16 bytes, which makes it an AES-128 key.
     */
    private static final byte[] KEY = "jalmevia.gallery".getBytes();

    private static CipherCryptor sInstance;

    private final SecretKeySpec mKey = new SecretKeySpec(KEY, ALGORITHM);

    /**
     * Synchronized so two threads on first use cannot each create and publish a separate instance.
     */
    public static synchronized CipherCryptor instance() {
        if (sInstance == null) {
            sInstance = new CipherCryptor();
        }
        return sInstance;
    }

    private CipherCryptor() {
    }

    public String encrypt(String plain) throws InvalidKeyException, UnsupportedEncodingException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey);
        // UTF-8 on both sides lets any Unicode password round-trip, and NO_WRAP keeps the output
        // free of line breaks.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(CHARSET)), Base64.NO_WRAP);
    }

    /** Text that isn't Base64 (a password saved unencrypted) throws IOException. */
    public String decrypt(String encrypted) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        byte[] data;
        try {
            data = Base64.decode(encrypted, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // The decoder's unchecked IllegalArgumentException becomes a checked IOException that
            // callers must declare or catch.
            throw new IOException(e);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey);
        // doFinal throws BadPaddingException when the data decodes as Base64 but was not encrypted
        // under this key.
        return new String(cipher.doFinal(data), CHARSET);
    }
}
