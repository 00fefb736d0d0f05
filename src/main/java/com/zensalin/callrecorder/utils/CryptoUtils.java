package com.zensalin.callrecorder.utils;

/**
 * Base of the file ciphers (FileEncryptor): AES-CBC over streams, keys given as hex.
 */
public class CryptoUtils {
}
