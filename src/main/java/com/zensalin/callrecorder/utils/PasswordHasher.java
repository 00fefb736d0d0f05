/*
 * Checks a password against a stored PBKDF2 string of the form iterations:saltHex:hashHex. It
 * derives a key with the same salt and iteration count, sized to the stored hash, and compares the
 * two in time that does not depend on where they first differ.
 */
package com.zensalin.callrecorder.utils;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordHasher {

    private static byte[] hexToBytes(String hex) {
        // Every two hex digits make one byte, so an odd trailing digit is dropped. A non-hex pair
        // throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int keyLength)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // keyLength is in bytes while PBEKeySpec takes bits, so a 20-byte stored hash asks for 160
        // bits.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, keyLength * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return skf.generateSecret(spec).getEncoded();
    }

    // 时序攻击安全比较
    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        // A length mismatch alone makes diff non-zero. The loop visits every shared index without
        // exiting early.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    public static boolean verifyPassword(String password, String storedHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return verifyPasswordChars(password.toCharArray(), storedHash);
    }

    public static boolean verifyPasswordChars(char[] password, String storedHash)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        String[] parts = storedHash.split(":");
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = hexToBytes(parts[1]);
        byte[] expectedHash = hexToBytes(parts[2]);
        byte[] computedHash = pbkdf2(password, salt, iterations, expectedHash.length);
        return constantTimeEquals(expectedHash, computedHash);
    }
}
