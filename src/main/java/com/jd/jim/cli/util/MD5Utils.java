/*
 * Computes MD5 fingerprints of strings as 32-character lower-case hex text.
 */
package com.jd.jim.cli.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class MD5Utils {

    /**
     * Lower-case hex MD5 digest of the UTF-8 bytes of text; null gives null.
     */
    public static String md5Hex(String text) {
        if (text == null) {
            return null;
        }
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(SafeEncoder.encode(text));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Two hex digits per byte, high half first; e.g. byte 0xA5 (-91) gives 'a' then '5',
            // the & 0xf masks dropping the sign bits that >> copies in.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
