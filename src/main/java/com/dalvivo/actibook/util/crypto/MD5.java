/*
 * Turns a string into the lower-case hex text of its MD5 digest.
 */
package com.dalvivo.actibook.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Lower-case 32-character hex of MD5 over the UTF-8 bytes of s.
     */
    public static String crypt(String s) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff makes a negative byte such as -1 print as "ff"; %02x pads 0x0a to
            // "0a", so 16 bytes give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
