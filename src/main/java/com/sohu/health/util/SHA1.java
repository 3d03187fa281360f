/*
 * Hashes the UTF-8 bytes of a text with SHA-1 and writes each of the 20 digest bytes as two hex
 * digits, high nibble first, which gives 40 characters.
 */
package com.sohu.health.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest of a text as 40 lower-case hex digits.
 */
public class SHA1 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String encrypt(String plain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // The mask removes the sign bits that the shift carries: byte 0xAB (-85) >> 4 is
                // -6, and -6 & 0x0f gives 10, which maps to 'a'.
                sb.append(HEX[(b >> 4) & 0x0f]);
                sb.append(HEX[b & 0x0f]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so these branches only turn a
            // broken runtime into an unchecked error.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
