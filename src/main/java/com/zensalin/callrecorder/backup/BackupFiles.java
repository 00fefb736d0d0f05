/*
 * Keeps the Drive backup's keycode in one key file. The file holds a random 16-byte IV followed by
 * the AES/CBC ciphertext of the keycode, a newline and KeyHasher's hash of the keycode; the AES
 * key comes from KeyHasher's hash of the password, read as hex. createKeyFile and reencryptKeycode
 * write this file, and readKeycode uses the stored hash to tell a right password from a wrong one.
 * Apart from that, the class creates an empty cloud database and runs a local backup on a worker
 * thread, with a volatile flag showing whether that backup is running.
 */
package com.zensalin.callrecorder.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.exception.WrongPasswordException;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.DatabaseBackup;
import com.zensalin.callrecorder.utils.HexUtils;
import com.zensalin.callrecorder.utils.KeyHasher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The files of the Drive backup: the key file, which holds the backup's keycode encrypted with the
 * user's password, and the cloud copy of the call database. The local backup copies the database
 * and the recordings to the export folder.
 */
public class BackupFiles {
    public static final String KEY_FILE_NAME = "backup_key.dat";
    public static final String KEY_FILE_PATH = RecordingStorage.getRecordedCallsPath() + "/" + KEY_FILE_NAME;
    public static final String ENCRYPTED_DATABASE_NAME = "encrypted_record_calls.db";
    public static final String CLOUD_DATABASE_NAME = "cloud_record_calls.db";

    /**
     * Set before the thread starts and cleared in its finally block, so isRunning stays true until
     * the callback has returned.
     */
    private static volatile boolean running;

    public interface BackupCallback {
        void onBackupFinished(List<RecordedCall> listBackUpCall);

        void onBackupFailed();
    }

    /**
     * Makes a new random keycode and writes it to the key file encrypted with the password. On
     * failure no key file is left, which the caller checks.
     */
    public static void createKeyFile(Context context, String password, int version) {
        // 32 random bytes, stored in the file as HexUtils hex text.
        byte[] keycode = new byte[32];
        new SecureRandom().nextBytes(keycode);
        try {
            writeKeycode(HexUtils.toHexString(keycode), password);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            // The delete also removes any key file from before, so after a failure no key file
            // exists at all.
            new File(KEY_FILE_PATH).delete();
        }
    }

    /** The keycode in the key file, unlocked with the password. */
    public static String readKeycode(Context context, String password, int version)
            throws WrongPasswordException, IOException, GeneralSecurityException {
        byte[] stored = Files.readAllBytes(new File(KEY_FILE_PATH).toPath());
        // A file of 16 bytes or fewer holds at most an IV and no ciphertext. Such a file, like a
        // null password, is refused as a wrong password before it reaches the cipher.
        if (password == null || stored.length <= 16) {
            throw new WrongPasswordException();
        }
        String[] lines;
        try {
            // The first 16 bytes are the IV that writeKeycode stored, and the rest is decrypted. A
            // wrong key usually fails the padding check, which throws and becomes
            // WrongPasswordException.
            lines = new String(cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(stored, 16))
                    .doFinal(stored, 16, stored.length - 16), StandardCharsets.UTF_8).split("\n");
        } catch (GeneralSecurityException e) {
            throw new WrongPasswordException();
        }
        // Padding can pass by chance with a wrong key. The text must therefore split into exactly
        // two lines, and the second must equal the hash of the first; only then is the keycode
        // returned.
        if (lines.length != 2 || !KeyHasher.hash(lines[0].getBytes(StandardCharsets.UTF_8)).equals(lines[1])) {
            throw new WrongPasswordException();
        }
        return lines[0];
    }

    /** Writes the keycode to the key file again, encrypted with the new password, and gives it back. */
    public static String reencryptKeycode(Context context, String keycode, String newPassword, int version)
            throws IOException, GeneralSecurityException {
        // A null keycode, or a null or empty new password, writes nothing and returns null, so the
        // file still opens with the old password.
        if (keycode == null || newPassword == null || newPassword.isEmpty()) {
            return null;
        }
        writeKeycode(keycode, newPassword);
        return keycode;
    }

    private static void writeKeycode(String keycode, String password) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        // The hash after the newline is what readKeycode checks to confirm that the password was
        // right.
        byte[] plain = (keycode + "\n" + KeyHasher.hash(keycode.getBytes(StandardCharsets.UTF_8)))
                .getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(plain);
        File keyFile = new File(KEY_FILE_PATH);
        // Creates the recordings folder if it does not exist yet, so the first write does not
        // fail.
        keyFile.getParentFile().mkdirs();
        // copyOf keeps the IV in bytes 0 to 15 and pads the array with zeros to its full length,
        // and arraycopy then fills those zeros with the ciphertext.
        byte[] stored = Arrays.copyOf(iv, 16 + encrypted.length);
        System.arraycopy(encrypted, 0, stored, 16, encrypted.length);
        Files.write(keyFile.toPath(), stored);
    }

    private static Cipher cipher(int mode, String password, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // KeyHasher's hex output is turned back into bytes for the AES key, and its length must be
        // a valid AES key size or init throws.
        cipher.init(mode, new SecretKeySpec(HexUtils.fromHexString(
                KeyHasher.hash(password.getBytes(StandardCharsets.UTF_8))), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** An empty cloud copy of the call database, beside the app's database. */
    public static void createCloudDatabase(Context context) {
        // The cloud copy is placed in the same folder as salephone.db.
        File file = new File(context.getDatabasePath("salephone.db").getParent(), CLOUD_DATABASE_NAME);
        file.getParentFile().mkdirs();
        // Deleting first makes the copy start empty even when an earlier one exists.
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        RecordedCallTable.createTable(database);
        database.setVersion(2);
        database.close();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Copies the call database and the recordings to the export folder on a worker thread, and
     * reports the calls that the copy holds.
     */
    public static void startBackup(final BackupCallback callback) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = CallRecorderApp.getAppContext();
                    DatabaseBackup.backupDatabase(context, RecordingStorage.getBaseDirectory() + "/backup");
                    // The calls are read from the call table after the copy, and the callback runs
                    // on this worker thread, not the main thread.
                    callback.onBackupFinished(new RecordedCallTable(context).getAllRecordedCalls());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    callback.onBackupFailed();
                } finally {
                    running = false;
                }
            }
        }, "local-backup").start();
    }
}
