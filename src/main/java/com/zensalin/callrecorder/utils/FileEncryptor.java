/*
 * Encrypts and decrypts whole files in chunks of 8192 bytes, taking the key as text that HexUtils
 * turns into bytes. Encryption pulls plaintext through a CipherInputStream and writes the
 * ciphertext out; decryption pushes ciphertext through a CipherOutputStream, so the padding is
 * handled when that stream is closed. Both check the RecordingFlag after each chunk is read, drop
 * that chunk on cancel, close their streams and return null, leaving the partly written file where
 * it is. The variants without a flag pass a new RecordingFlag to the cancellable ones.
 */
package com.zensalin.callrecorder.utils;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts files with AES/CBC/PKCS7Padding. The IV is the given bytes,
 * zero-padded or cut to 16 bytes. Copying stops early when the given flag reports cancellation.
 */
public class FileEncryptor extends CryptoUtils {

    /**
     * Encrypts the contents of an original file to another file.
     *
     * @param key       the secret key used for encryption, as a hex string
     * @param iv        the iv to be used in AES/CBC
     * @param inputFile the file that will be used as the source
     * @param encrypted the name of the file used as the target for encryption
     */
    @SuppressLint("TrulyRandom")
    public static File encryptFile(File inputFile, String encrypted, String key, byte[] iv) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        return encryptFileWithCancel(inputFile, encrypted, key, iv, new RecordingFlag());
    }

    @SuppressLint("TrulyRandom")
    public static File encryptFileWithCancel(File inputFile, String encrypted, String key, byte[] iv, RecordingFlag cancel) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The key must decode to a length AES accepts, or cipher.init throws InvalidKeyException;
        // a null iv leaves all 16 IV bytes zero.
        byte[] keyToBytes = HexUtils.fromHexString(key);
        byte[] ivBytes = new byte[16];
        for (int i = 0; i < ivBytes.length; i++) {
            ivBytes[i] = 0;
        }
        if(iv != null) {
            System.arraycopy(iv, 0, ivBytes, 0, Math.min(iv.length, ivBytes.length));
        }
        BufferedInputStream plainStream =
                new BufferedInputStream(new FileInputStream(inputFile));

        // The transformation must match the one used in decryptFileWithCancel, or decrypting the
        // output fails.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(keyToBytes, "AES"), new IvParameterSpec(ivBytes));

        // Wrap the input stream
        CipherInputStream cipherInputStream =
                new CipherInputStream(plainStream, cipher);

        // Write bytes
        File encryptedFile = new File(encrypted);
        // Creates the target's parent folders first, so the FileOutputStream below can open a file
        // in a folder that does not yet exist.
        encryptedFile.getParentFile().mkdirs();
        BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(encryptedFile));

        byte[] buf = new byte[8192];
        int read;
        // The final padded block comes from the last reads of the CipherInputStream, so breaking
        // early never writes that block.
        while ((read = cipherInputStream.read(buf)) != -1) {
            if(cancel.isCancelled()) {
                break;
            }
            fileOut.write(buf, 0, read);
        }

        cipherInputStream.close();
        fileOut.close();
        // A null result means the run was cancelled; a non-null result means the whole ciphertext
        // was written.
        return (cancel.isCancelled()) ? null : encryptedFile;
    }

    /**
     * Decrypts the contents of an encrypted file to another file.
     *
     * @param key       the secret key used for decryption, as a hex string
     * @param encFile   the file that will be used as the source
     * @param decrypted the name of the file used as the target for decryption
     */
    public static File decryptFile(File encFile, String decrypted, String key, byte[] iv) {
        return decryptFileWithCancel(encFile, decrypted, key, iv, new RecordingFlag());
    }

    /**
     * Checked exceptions from the streams and the cipher are rethrown unchanged but undeclared, so
     * callers see them even though the signature lists none.
     */
    public static File decryptFileWithCancel(File encFile, String decrypted, String key, byte[] iv, RecordingFlag cancel) {
        byte[] keyToBytes = HexUtils.fromHexString(key);
        byte[] ivBytes = new byte[16];
        for (int i = 0; i < ivBytes.length; i++) {
            ivBytes[i] = 0;
        }
        if(iv != null) {
            System.arraycopy(iv, 0, ivBytes, 0, Math.min(iv.length, ivBytes.length));
        }
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(encFile));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyToBytes, "AES"), new IvParameterSpec(ivBytes));

            File out = new File(decrypted);
            File parentFile = out.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(out));
            // Closing this stream also closes fileOut and completes the cipher, so the last block
            // is written only when close is called.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOut, cipher);
            byte[] buf = new byte[8192];
            int read;
            while ((read = fis.read(buf)) != -1) {
                if(cancel.isCancelled()) {
                    break;
                }
                // Ciphertext is pushed in raw 8192-byte chunks; the cipher stream buffers any
                // partial block between writes.
                cipherOutputStream.write(buf, 0, read);
            }
            cipherOutputStream.close();
            fis.close();

            return (cancel.isCancelled()) ? null : out;
        } catch (Exception e) {
            // sneakyThrow never returns; the throw here only tells the compiler that this branch
            // ends.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, this cast is not checked when the code runs, so the original
        // checked exception passes through without being wrapped.
        throw (T) thrown;
    }
}
