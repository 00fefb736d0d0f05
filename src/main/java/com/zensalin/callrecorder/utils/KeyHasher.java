package com.zensalin.callrecorder.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a password into the hex AES key that FileEncryptor takes.
 */
public class KeyHasher {

    /**
     * SHA-256 of the bytes, as 64 hex characters (a 256-bit key).
     */
    public static String hash(byte[] data) {
        try {
            return HexUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
