/*
 * Keeps the Drive account (mail, token, name and photo) and the last sync time in the
 * "driveHelper" preferences, and runs syncs against Drive through GoogleDriveClient. requestSync
 * starts at most one background sync at a time. A sync uploads recordings not yet in the cloud,
 * deletes from Drive those marked deleted here, then backs up the call database. Listeners
 * registered with addCallback hear of the start, the result or the error through runnables posted
 * to the main thread. A 401 reply becomes TokenExpiredException, while other lookup failures count
 * as "not found". The single instance caches the Drive folder id until reset.
 */
package com.zensalin.callrecorder.cloud.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quabetor.library.util.FileUtils;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.database.CacheFileManager;
import com.zensalin.callrecorder.database.DatabaseHelper;
import com.zensalin.callrecorder.exception.TokenExpiredException;
import com.zensalin.callrecorder.exception.WrongPasswordException;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.sync.SyncResult;
import com.zensalin.callrecorder.utils.FileEncryptor;
import com.zensalin.callrecorder.utils.LicenseHelper;
import com.zensalin.callrecorder.utils.LicenseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google Drive backup through GoogleDriveClient. It keeps the signed-in account and its token;
 * a sync uploads the recordings that are not in the cloud yet, removes from the cloud those
 * deleted here, and backs up the call database encrypted with the admin password's signature.
 * Callbacks run on the main thread.
 */
public class DriveHelper {
    /**
     * The file name of the call database copy that is kept in the cloud.
     */
    public static final String DATABASE_FILE_NAME = "cloud_database.db";

    /**
     * Name of the app's folder at the root of the account's Drive; folder() looks it up or creates
     * it.
     */
    static final String FOLDER_NAME = "Call Recorder";
    /**
     * The encrypted database travels under this name in the cache and on Drive. The check file
     * holds the SHA-256 of the key, so restore can refuse a wrong password before it downloads the
     * database.
     */
    static final String BACKUP_NAME = "call_database.backup";
    static final String BACKUP_CHECK_NAME = "call_database.check";
    /**
     * The same fixed IV is used to encrypt the backup and to decrypt it in restore, so the two
     * must stay the same.
     */
    private static final byte[] IV = "1234567890!@#$%^".getBytes(Charset.forName("US-ASCII"));

    public interface DriveCallback {
        void onSyncStarted();

        void onResult(SyncResult[] results);

        void onError(Exception e);
    }

    private static DriveHelper instance;
    /**
     * Copy-on-write, so callbacks can be added or removed from any thread while a posted runnable
     * iterates over them.
     */
    private static final List<DriveCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * True from requestSync's compareAndSet until the sync thread ends.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Kept for the life of the instance. reset clears it, and a null value makes folder() look the
     * folder up again.
     */
    private String folderId;

    /**
     * Created lazily under the class lock, so all callers share one instance and its cached folder
     * id.
     */
    public static synchronized DriveHelper getInstance() {
        if (instance == null) {
            instance = new DriveHelper();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("driveHelper", Context.MODE_PRIVATE);
    }

    private static Context app() {
        return CallRecorderApp.getAppContext();
    }

    /**
     * Both the mail and the token must be stored, and saveMail and saveTokens write them
     * separately.
     */
    public static boolean isSignedIn(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.getString("mail", null) != null && prefs.getString("accessToken", null) != null;
    }

    /**
     * Signing in needs the network.
     */
    public static boolean canSignIn(Context context) {
        return LicenseHelper.isNetworkAvailable(context);
    }

    public static boolean isSyncing() {
        return syncing.get();
    }

    /**
     * Gives 0 when no sync has finished, or after clearCachedData.
     */
    public static long getLastCloudSync(Context context) {
        return prefs(context).getLong("lastCloudSync", 0);
    }

    public static void setLastCloudSync(Context context, long time) {
        prefs(context).edit().putLong("lastCloudSync", time).apply();
    }

    /** The signed-in account's access token, or null. */
    public static String getAccessToken(Context context) {
        return prefs(context).getString("accessToken", null);
    }

    /**
     * {display name, mail, photo URL} of the signed-in account; the entries are null when no one
     * is signed in.
     */
    public static String[] getAccountInfo(Context context) {
        SharedPreferences prefs = prefs(context);
        return new String[]{prefs.getString("displayName", null), prefs.getString("mail", null),
                prefs.getString("photoUrl", null)};
    }

    public static void saveMail(Context context, String mail) {
        prefs(context).edit().putString("mail", mail).apply();
    }

    /**
     * The account's access token, with its name and photo that getAccountInfo gives back.
     */
    public static void saveTokens(Context context, String accessToken, String displayName, String photoUrl) {
        prefs(context).edit().putString("accessToken", accessToken).putString("displayName", displayName)
                .putString("photoUrl", photoUrl).apply();
    }

    /**
     * The cached folder id stays until reset is called.
     */
    public static void clearAccountInfo() {
        prefs(app()).edit().remove("mail").remove("accessToken").remove("displayName").remove("photoUrl").apply();
    }

    /**
     * Forgets the last sync and the cloud database copy.
     */
    public static void clearCachedData() {
        prefs(app()).edit().remove("lastCloudSync").apply();
        CacheFileManager.deleteDatabaseFile();
    }

    public static void addCallback(DriveCallback callback) {
        callbacks.add(callback);
    }

    public static void removeCallback(DriveCallback callback) {
        callbacks.remove(callback);
    }

    public String getMail() {
        return prefs(app()).getString("mail", null);
    }

    /**
     * Forgets the account's Drive folder, for a new account.
     */
    public void reset() {
        folderId = null;
    }

    /**
     * Starts a sync in the background when someone is signed in and no sync runs.
     */
    public static void requestSync() {
        // compareAndSet checks the flag and claims it in one step, so two callers at once start a
        // single thread. A call made while a sync runs is dropped, not queued.
        if (isSignedIn(app()) && syncing.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getInstance().sync();
                    } finally {
                        // Cleared in finally, so even an error thrown out of sync cannot leave the
                        // flag stuck at true.
                        syncing.set(false);
                    }
                }
            }, "drive-sync").start();
        }
    }

    private void sync() {
        final Context context = app();
        // Posted rather than called, so the listeners run on the main thread, possibly after the
        // work below has begun.
        post(new Runnable() {
            @Override
            public void run() {
                for (DriveCallback callback : callbacks) {
                    callback.onSyncStarted();
                }
            }
        });
        try {
            String token = getAccessToken(context);
            String folder = folder(token);
            // The account tag stored with each uploaded call, for example "google_" followed by
            // the stored mail.
            String account = "google_" + getMail();
            RecordedCallTable table = new RecordedCallTable(context);
            final List<RecordedCall> changed = new ArrayList<>();
            for (RecordedCall call : table.getNotUploadedCalls()) {
                // String.valueOf keeps a null file name from throwing. A call whose file is
                // missing is skipped and stays not uploaded, so the next sync tries it again.
                File file = new File(RecordingStorage.getRecordedCallsPath(), String.valueOf(call.getFileName()));
                if (file.isFile()) {
                    // A null existing id asks for a new file, and .second of the returned pair is
                    // the created Drive file whose id is kept.
                    DriveFile uploaded = GoogleDriveClient.uploadFile(null, token, file.getAbsolutePath(), null,
                            folder, null, call.getFileName()).second;
                    call.setCloudFileId(uploaded.id);
                    call.setAccount(account);
                    call.setStatus("uploaded");
                    call.setSyncStatus("uploaded");
                    // Each call is saved right after its upload, so a sync that fails half way
                    // keeps the uploads it already finished.
                    table.saveCall(call, true);
                    changed.add(call);
                }
            }
            // With 0 as the start, every uploaded or deleted call is examined, not only those
            // since the last sync.
            for (RecordedCall call : table.getUploadedOrDeletedSince(0)) {
                if ("deleted".equals(call.getStatus()) && !TextUtils.isEmpty(call.getCloudFileId())) {
                    try {
                        GoogleDriveClient.deleteFile(token, call.getCloudFileId());
                    } catch (Exception e) {
                        // A 401 stops the sync. Any other delete failure is ignored and the cloud
                        // id is cleared anyway, so this call is not tried again.
                        failIfTokenRefused(e);
                    }
                    call.setCloudFileId(null);
                    table.saveCall(call, true);
                    changed.add(call);
                }
            }
            // Runs after the uploads and deletions, so the backed-up database already holds the
            // new cloud ids.
            backUpDatabase(context, token, folder);
            // Reached only when everything above succeeded, since an exception jumps to the catch.
            setLastCloudSync(context, System.currentTimeMillis());
            post(new Runnable() {
                @Override
                public void run() {
                    for (DriveCallback callback : callbacks) {
                        // Each callback gets a new one-element array that wraps the same list of
                        // changed calls.
                        callback.onResult(new SyncResult[]{new SyncResult(changed)});
                    }
                }
            });
        } catch (final Exception e) {
            // A 401 anywhere in the sync becomes TokenExpiredException, and any other exception is
            // passed on as it is.
            final Exception reported = tokenRefused(e) ? new TokenExpiredException() : e;
            post(new Runnable() {
                @Override
                public void run() {
                    for (DriveCallback callback : callbacks) {
                        callback.onError(reported);
                    }
                }
            });
        }
    }

    /**
     * Encrypts the call database with the admin password's signature (LicenseUtils.hmacSignature)
     * and uploads it, with the SHA-256 of that key to check a password against. Without an admin
     * password the database is not backed up.
     */
    private void backUpDatabase(Context context, String token, String folder) throws Exception {
        // The stored admin password hash is the encryption key. When none is set, the backup is
        // skipped and the sync still counts as done.
        String key = context.getSharedPreferences("adminPref", Context.MODE_PRIVATE).getString("adminPasswordHash", null);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getWritableDatabase();
        // Checkpointing the write-ahead log into the main file first means the copied salephone.db
        // holds the latest writes. The cursor is closed at once because only the side effect is
        // needed.
        database.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).close();
        File encrypted = new File(context.getCacheDir(), BACKUP_NAME);
        FileEncryptor.encryptFile(context.getDatabasePath("salephone.db"), encrypted.getAbsolutePath(), key, IV);
        File check = new File(context.getCacheDir(), BACKUP_CHECK_NAME);
        // The check file holds the SHA-256 hex of the key, not the key itself, and restore
        // compares it with the password it is given.
        writeText(check, LicenseUtils.sha256Hex(key));
        // The database goes up first, so when its upload throws, no new check file is uploaded for
        // it.
        upload(token, folder, encrypted);
        upload(token, folder, check);
        encrypted.delete();
        check.delete();
    }

    private static void writeText(File file, String text) throws IOException {
        // Closed in finally, so the stream is released even when write throws.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }

    private void upload(String token, String folder, File file) throws Exception {
        // When a file of the same name is already in the folder, its id is passed, so the upload
        // goes to that file.
        DriveFile existing = find(token, folder, file.getName());
        GoogleDriveClient.uploadFile(null, token, file.getAbsolutePath(), existing == null ? null : existing.id,
                folder, null, file.getName());
    }

    /**
     * The app's folder in the account's Drive, made on first use.
     */
    private String folder(String token) throws Exception {
        // Looked up once per instance. Any search failure other than a 401 leads to creating the
        // folder, including an empty result whose [0] throws.
        if (folderId == null) {
            try {
                folderId = GoogleDriveClient.findFolder(token, FOLDER_NAME)[0].id;
            } catch (Exception e) {
                failIfTokenRefused(e);
                folderId = GoogleDriveClient.createFolder(token, FOLDER_NAME, "root").id;
            }
        }
        return folderId;
    }

    /**
     * The file of this title in the folder, or null.
     */
    private DriveFile find(String token, String folder, String title) throws Exception {
        try {
            // An empty result makes [0] throw, which gives null just like any failure other than a
            // 401.
            return GoogleDriveClient.searchFilesInFolder(token, title, folder)[0];
        } catch (Exception e) {
            failIfTokenRefused(e);
            return null;
        }
    }

    /**
     * Whether the account's Drive holds a database backup.
     */
    public boolean hasBackup() {
        // Any failure, a 401 included, gives false here.
        try {
            String token = getAccessToken(app());
            // Looks for the check file, which backUpDatabase uploads after the database.
            return find(token, folder(token), BACKUP_CHECK_NAME) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads a recording that is only in the cloud into the recordings folder.
     */
    public boolean downloadRecording(RecordedCall call) {
        try {
            String token = getAccessToken(app());
            String fileId = call.getCloudFileId();
            // Without a stored cloud id, the file is looked up by its recording name in the app's
            // folder.
            if (TextUtils.isEmpty(fileId)) {
                DriveFile file = find(token, folder(token), call.getFileName());
                if (file == null) {
                    return false;
                }
                fileId = file.id;
            }
            // Saves the file under its recording name in the recordings folder, where sync reads
            // files from. Any exception gives false.
            return GoogleDriveClient.downloadFile(token, fileId,
                    new File(RecordingStorage.getRecordedCallsPath(), call.getFileName()).getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the call database with the cloud backup. The password is the signature that
     * LicenseUtils.hmacSignature makes of the admin password; false when there is no backup.
     */
    public boolean restore(String password) throws InvalidKeySpecException, WrongPasswordException,
            NoSuchAlgorithmException, IOException {
        Context context = app();
        String token = getAccessToken(context);
        try {
            String folder = folder(token);
            DriveFile check = find(token, folder, BACKUP_CHECK_NAME);
            DriveFile backup = find(token, folder, BACKUP_NAME);
            // If either file is missing, false is returned before anything is downloaded or
            // replaced.
            if (check == null || backup == null) {
                return false;
            }
            File checkFile = new File(context.getCacheDir(), BACKUP_CHECK_NAME);
            GoogleDriveClient.downloadFile(token, check.id, checkFile.getAbsolutePath());
            String expected = LicenseHelper.readStream(new FileInputStream(checkFile));
            checkFile.delete();
            // The password is compared through its SHA-256 with the check file, so a wrong one
            // stops the restore before the database is downloaded or touched.
            if (!expected.equals(LicenseUtils.sha256Hex(password))) {
                throw new WrongPasswordException();
            }
            File encrypted = new File(context.getCacheDir(), BACKUP_NAME);
            GoogleDriveClient.downloadFile(token, backup.id, encrypted.getAbsolutePath());
            File restored = new File(context.getCacheDir(), "restored.db");
            FileEncryptor.decryptFile(encrypted, restored.getAbsolutePath(), password, IV);
            encrypted.delete();
            // The helper is closed first so that no open connection writes over the file being
            // replaced.
            DatabaseHelper.getInstance(context).close();
            File database = context.getDatabasePath("salephone.db");
            // The old -wal and -shm files belong to the database being replaced. Left in place,
            // SQLite could apply them over the restored file.
            new File(database.getPath() + "-wal").delete();
            new File(database.getPath() + "-shm").delete();
            // The result of the copy is the result of the restore, and the cache copy is deleted
            // either way.
            boolean copied = FileUtils.copyFile(restored, database);
            restored.delete();
            return copied;
        } catch (WrongPasswordException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static boolean tokenRefused(Throwable e) {
        // A refused token is recognised only by the text "response code=401" in the message, so an
        // exception without a message never counts.
        return e.getMessage() != null && e.getMessage().contains("response code=401");
    }

    /**
     * Rethrows a 401 alone, and the callers treat every other failure as "not found" or ignore it.
     */
    private static void failIfTokenRefused(Exception e) throws Exception {
        if (tokenRefused(e)) {
            throw e;
        }
    }

    private static void post(Runnable runnable) {
        // Makes a new Handler on the main looper for each post, and runnables posted from one
        // thread run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
