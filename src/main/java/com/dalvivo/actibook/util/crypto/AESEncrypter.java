package com.dalvivo.actibook.util.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the cached files of DRM books with the device key: AES/CBC/PKCS5Padding with a
 * 256-bit key taken from SHA-256 of the key string. Each file starts with its random 16-byte IV.
 * A new Cipher is made per call, so one instance can be used from several tasks at once. Errors
 * are printed and not rethrown, like FileCache.
 */
public class AESEncrypter {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static AESEncrypter sInstance;

    private final String mKeyString;
    private final SecretKeySpec mKey;

    private AESEncrypter(String key) {
        mKeyString = key;
        SecretKeySpec spec = null;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            spec = new SecretKeySpec(hash, "AES");
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        mKey = spec;
    }

    /**
     * Returns the encrypter for key, reusing the last one when the key is the same. A null key
     * counts as "".
     */
    public static synchronized AESEncrypter getInstance(String key) {
        String k = (key == null) ? "" : key;
        if (sInstance == null || !sInstance.mKeyString.equals(k)) {
            sInstance = new AESEncrypter(k);
        }
        return sInstance;
    }

    /**
     * Reads all of in and writes the IV and the ciphertext to out, then flushes out. Neither
     * stream is closed.
     */
    public void encrypt(InputStream in, OutputStream out) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            out.write(iv);
            crypt(Cipher.ENCRYPT_MODE, iv, in, out);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The inverse of encrypt: reads the IV and the ciphertext from in and writes the plain bytes
     * to out, then flushes out. Neither stream is closed.
     */
    public void decrypt(InputStream in, OutputStream out) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new DataInputStream(in).readFully(iv);
            crypt(Cipher.DECRYPT_MODE, iv, in, out);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    private void crypt(int mode, byte[] iv, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, mKey, new IvParameterSpec(iv));
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            byte[] part = cipher.update(buf, 0, n);
            if (part != null) {
                out.write(part);
            }
        }
        out.write(cipher.doFinal());
        out.flush();
    }
}
