/*
 * Runs as a Drive event service that keeps call recordings, a shared call-list database and a
 * password key file in sync with one app folder on Google Drive. Intents carry a numeric command
 * that either runs at once or waits in a queue until the Drive client connects. Each command
 * starts an AsyncTask that makes blocking Drive calls off the main thread and reports back through
 * local broadcasts on one action. Files under 50 MB go through a REST uploader whose result is
 * posted to the main handler; larger ones are committed through the Drive API and finish in
 * onCompletion, routed by the local path used as the tracking tag. Both routes end in the same
 * handlers, and resource ids and modification times persist between runs in AppPreferences.
 */
package com.zensalin.callrecorder.drive;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Pair;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.RecordingStorage;
import com.zensalin.callrecorder.database.cloud.CloudRecordTracker;
import com.zensalin.callrecorder.data.calls.RecordedCallTable;
import com.zensalin.callrecorder.backup.BackupFiles;
import com.zensalin.callrecorder.exception.CloudFileNotFoundException;
import com.zensalin.callrecorder.exception.EmptyKeycodeException;
import com.zensalin.callrecorder.exception.RootAppFolderNotFoundException;
import com.zensalin.callrecorder.exception.UploadFileErrorException;
import com.zensalin.callrecorder.exception.WrongPasswordException;
import com.zensalin.callrecorder.settings.AppPreferences;
import com.zensalin.callrecorder.settings.SyncRestrictions;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.FileEncryptor;
import com.quabetor.library.util.FileUtils;
import com.zensalin.callrecorder.utils.KeyHasher;
import com.zensalin.callrecorder.utils.LicenseHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.CompletionEvent;
import com.google.android.gms.drive.events.DriveEventService;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

/**
 * Receives Drive completion and change events as a DriveEventService, and serves as the
 * GoogleApiClient's connect and failure callbacks, so one instance owns the client and all sync
 * state.
 */
public class DriveSyncManagerV2 extends DriveEventService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveSyncManagerV2.class.getSimpleName();

    /**
     * Built lazily in onStartCommand and used by every Drive call here. Those calls block on
     * await(), so every use must stay off the main thread.
     */
    private GoogleApiClient driveClient;
    /**
     * Plain password from the command-3 intent, stored before unlockLocalDatabase starts. It is
     * read on the background thread by unlockLocalDatabase and downloadEncryptedDatabase.
     */
    private String password;
    /**
     * Hash of the stored password, filled in onStartCommand only while still empty. When null or
     * empty, files go to Drive unencrypted under their plain names and the database uses its plain
     * file name; otherwise recordings carry the "encrypted_" prefix.
     */
    private String encryptionKey;
    private RecordedCallTable database;
    /**
     * Static, so it spans service instances. Every task adds itself in onPreExecute and removes
     * itself in onPostExecute, which makes isTaskRunning reflect work in flight.
     */
    private static List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
    /**
     * Absolute local paths of Drive API uploads that are committed but not yet reported by
     * onCompletion. The cloud-database merge in onRecordedCallUploaded only starts while this is
     * empty, so the last completion triggers it.
     */
    private Vector<String> uploadingPaths = new Vector<String>();
    /**
     * Collects the tracking tags of recorded-call uploads whose completion status was not success.
     */
    private Vector<String> failedUploadPaths = new Vector<String>();
    private Handler mainHandler;
    /**
     * Set when syncCloudDatabase has to create the cloud database. The database-upload handlers
     * (onMetadataSynced, syncDriveIdAsync) then upload all recordings and clear the flag on the
     * main thread.
     */
    private boolean pendingUpload = false;
    /**
     * True between changePassword's key-file upload and the next finishDatabaseSync. While set,
     * finishing restores or drops the "_old" backup and broadcasts an error code instead of
     * reading the keycode, and handleDriveId skips the metadata read.
     */
    private boolean passwordChanged = false;

    /**
     * Intents that arrived before the client was connected. onConnected replays them in arrival
     * order and then clears the list.
     */
    private final List<Intent> pendingCommands = new ArrayList<>();

    /**
     * Reports whether any AsyncTask started by this class has passed onPreExecute but not yet
     * reached onPostExecute.
     */
    public static boolean isTaskRunning(){
        return runningTasks.size() > 0;
    }

    /**
     * Finishes a key-file upload made through the Drive API. It blocks on an open and metadata
     * read of the uploaded file and passes the result to finishDatabaseSync. It is called from
     * onCompletion and from uploadEncryptedDatabase's background task.
     */
    public void handleDriveId(final DriveId driveId, final boolean success){
        final DriveFile file;
        Metadata metadata = null;
        // In password-change mode the metadata stays null, because finishDatabaseSync ignores it
        // in that mode.
        if (!passwordChanged && (file = driveId.asDriveFile()) != null){
            metadata = openDriveFileMetadata(file, driveClient);
        }
        finishDatabaseSync(metadata, success);
    }

    /**
     * Blocking check for the key file on Drive. Returns 1 when it exists with a non-zero size, -1
     * when the file or the app folder cannot be found, and -2 otherwise. For example, with no
     * network, or with a file of size 0, the result is -2.
     */
    public static int checkCloudFileState(final Context context, final GoogleApiClient driveClient){
        if (LicenseHelper.isNetworkAvailable(context)) {
            try {
                Metadata metadata = findCloudFile(driveClient, BackupFiles.KEY_FILE_NAME);
                if (metadata != null && metadata.getFileSize() > 0)
                    return 1;
            } catch (CloudFileNotFoundException e) {
                e.printStackTrace();
                return -1;
            } catch (RootAppFolderNotFoundException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -2;
    }

    /**
     * Reads the keycode from the local key file. If the key file does not exist,
     * the root app folder is looked up on Drive and the key file is synced with it.
     */
    public void unlockLocalDatabase(){
        // Runs the unlock in the background because both the keycode read and the Drive lookups
        // block. Every outcome ends in one command-3 broadcast, except the no-network case inside
        // syncLocalDatabase.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try{
                    // The key file is looked for in the recordings directory under its fixed name.
                    // Only a non-empty file counts as present.
                    File encryptedDatabaseFile = new File(RecordingStorage.getRecordedCallsPath().concat("/").concat(BackupFiles.KEY_FILE_NAME));
                    if (encryptedDatabaseFile.exists() && encryptedDatabaseFile.length() >= 1) {
                        // File exists
                        int error = 0;
                        String keyCode = null;
                        try{
                            // Decrypts the stored keycode with the user's password. The trailing 2
                            // is passed the same way in every key-file call in this class.
                            keyCode = BackupFiles.readKeycode(DriveSyncManagerV2.this, password, 2);
                        }catch(WrongPasswordException e){
                            e.printStackTrace();
                            error = 1; // wrong password
                        }catch(Exception e){
                            e.printStackTrace();
                            error = 2; // error
                        }
                        // Success and failure share one broadcast: error 0 with a keycode, 1 for a
                        // wrong password, 2 for any other failure with a null keycode.
                        broadcastPasswordError(keyCode, error);
                    }else{
                        // getRootAppFolder creates the folder when it is missing, so null here
                        // means the folder could neither be found nor created. The exception falls
                        // to the outer catch and becomes error 2.
                        if (getRootAppFolder(driveClient) == null){
                            throw new RootAppFolderNotFoundException();
                        }

                        // No local key file, so it is fetched from Drive, or created and uploaded
                        // when Drive has none.
                        syncLocalDatabase(password);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // Any failure before a broadcast, including a missing root folder, reports
                    // error 2 with a null keycode.
                    broadcastPasswordError(null, 2);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                runningTasks.remove(this);
            }
        }.execute();
    }

    /**
     * Sends command 3 on the sync action. The keycode is null on failure, and errorCode is 0, 1 or
     * 2 as set by unlockLocalDatabase and downloadEncryptedDatabase.
     */
    public void broadcastPasswordError(String keycode, int error){
        Intent i = new Intent("com.zensalin.callrecorder.ACTION_DRIVE_SYNC");
        i.putExtra("command", 3);
        i.putExtra("keycode", keycode);
        i.putExtra("errorCode", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Sends command 4 with a bare error code. Password change uses it with 0 for success, 1 for a
     * wrong old password and 3 for any other failure.
     */
    public void broadcastErrorCode(int errorCode){
        Intent i = new Intent("com.zensalin.callrecorder.ACTION_DRIVE_SYNC");
        i.putExtra("command", 4);
        i.putExtra("errorCode", errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Gets a usable key file for unlocking. An existing Drive copy is downloaded and read.
     * Otherwise a local one is created from the password, uploaded, and then read. Without network
     * it returns without sending any broadcast.
     */
    private void syncLocalDatabase(final String password) throws RootAppFolderNotFoundException{
        if (LicenseHelper.isNetworkAvailable(this)) {
            try {
                // findCloudFile throws CloudFileNotFoundException when Drive holds no copy, which
                // sends control to the create-and-upload branch below.
                Metadata metadata = findCloudFile(driveClient, BackupFiles.KEY_FILE_NAME);
                // Runs on the unlock task's thread. The calls below are instead posted to the main
                // handler.
                downloadEncryptedDatabase(metadata);
            } catch (CloudFileNotFoundException e) {
                e.printStackTrace();


                // Creates a key file only when none exists or it is empty, so an existing local
                // key is not overwritten with one derived from the current password.
                File databaseFromFile = new File(BackupFiles.KEY_FILE_PATH);
                if(!databaseFromFile.exists() || databaseFromFile.length() < 1)
                    BackupFiles.createKeyFile(this, password, 2);


                // Checked again because createKeyFile may leave no file. An empty file is deleted
                // and reported as error 2 through downloadEncryptedDatabase(null).
                databaseFromFile = new File(BackupFiles.KEY_FILE_PATH);
                if (!databaseFromFile.exists() || databaseFromFile.length() <= 0){
                    databaseFromFile.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadEncryptedDatabase(null);
                        }
                    });
                    return;
                }

                try{
                    // A null resource id makes the uploader create a new Drive file. The id it
                    // returns is stored so later key uploads overwrite that same file.
                    String resourceId = uploadFileWithKey(BackupFiles.KEY_FILE_PATH, null);
                    if (resourceId != null && resourceId.length() > 0){
                        AppPreferences.setKeyFileResourceId(this, resourceId);
                        // The metadata is fetched on this background thread before posting,
                        // because the fetch blocks. The posted call then reads the key and
                        // broadcasts.
                        final Metadata uploadedMetadata = fetchMetadataByResourceId(driveClient, resourceId);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                downloadEncryptedDatabase(uploadedMetadata);
                            }
                        });
                        return;
                    }
                    // The upload returned no id. The local key file is removed so the next unlock
                    // starts over, and error 2 is reported.
                    databaseFromFile.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadEncryptedDatabase(null);
                        }
                    });
                }catch(Exception ex){
                    ex.printStackTrace();
                    // Same cleanup as an empty upload result: delete the local key and broadcast
                    // error 2.
                    databaseFromFile.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadEncryptedDatabase(null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Sync restrictions override the user's Drive preference. When sync is disabled this returns
     * false whatever the preference says.
     */
    public static boolean isGoogleDriveBackupEnabled(){
        if (SyncRestrictions.isSyncDisabled(CallRecorderApp.getAppContext()))
            return false;
        return AppPreferences.isGoogleDriveEnabled(CallRecorderApp.getAppContext());
    }

    /**
     * Static, blocking restore of one recording. The file is downloaded only when the local copy
     * is missing or empty, and decrypted when cipherServiceEnabled. Returns true only when the
     * local file ends up non-empty and the row's status update changed at least one row.
     */
    public static boolean downloadRecordedCall(final GoogleApiClient driveClient, RecordedCall recordedCall, boolean cipherServiceEnabled)
            throws CloudFileNotFoundException, EmptyKeycodeException, RootAppFolderNotFoundException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException{

        // Sync restrictions stop the restore before any password check or download.
        if (SyncRestrictions.isSyncDisabled(CallRecorderApp.getAppContext()))
            return false;

        Context context = CallRecorderApp.getAppContext();
        String password = AppPreferences.getPassword(context);
        // With the cipher enabled an empty password cannot derive a key, so this fails before
        // anything is downloaded.
        if ((password == null || password.length() < 1)  && cipherServiceEnabled){
            throw new EmptyKeycodeException();
        }

        String encryptionKey = null;
        if (password != null && password.length() > 0){
            // Derives the key with the same hash onStartCommand uses, so files the service
            // encrypted can be decrypted here.
            encryptionKey = KeyHasher.hash(password.getBytes());
        }

        File localRecordedCallFile = new File(RecordingStorage.getRecordedCallsPath(), recordedCall.getFileName());
        if (!localRecordedCallFile.exists() || localRecordedCallFile.length() < 1){
            // On Drive an encrypted recording carries the "encrypted_" prefix. For example "a.amr"
            // is stored as "encrypted_a.amr".
            String encryptedFileName = "encrypted_".concat(recordedCall.getFileName());
            String downloadedEncryptedFilePath = downloadFileFromDrive(driveClient,
                    cipherServiceEnabled ? encryptedFileName : recordedCall.getFileName());
            if (downloadedEncryptedFilePath != null && downloadedEncryptedFilePath.length() > 0){
                File downloadedEncryptedFile = new File(downloadedEncryptedFilePath);
                if (cipherServiceEnabled){
                    if (encryptionKey != null && encryptionKey.length() > 0){
                        // The same constant byte string is passed to every encrypt and decrypt
                        // call in this class, so all of them must change together.
                        FileEncryptor.decryptFile(downloadedEncryptedFile, localRecordedCallFile.getAbsolutePath(),
                                encryptionKey, "1234567890!@#$%^".getBytes());
                    }
                    // The encrypted temporary copy is deleted in cipher mode whether or not
                    // decryption ran.
                    downloadedEncryptedFile.delete();
                }else{
                    // Copies only when the paths differ. When they match, the downloaded file
                    // already is the local recording and must not be deleted.
                    if (!downloadedEncryptedFile.getAbsolutePath().equalsIgnoreCase(localRecordedCallFile.getAbsolutePath())){
                        FileUtils.copyFile(downloadedEncryptedFile, localRecordedCallFile);
                        downloadedEncryptedFile.delete();
                    }
                }
            }else{
                // A null path from the download means the Drive contents could not be opened, so
                // there is nothing to restore.
                return false;
            }
        }
        if (localRecordedCallFile.exists() && localRecordedCallFile.length() > 0)
            return new RecordedCallTable(context).updateStatus(recordedCall.getId(), "uploaded") > 0;
        return false;
    }

    /**
     * Decides which names are used on Drive throughout the class: the "encrypted_" prefix for
     * recordings, and the encrypted or the "record_calls.db" database name.
     */
    private boolean hasEncryptionKey(){
        return encryptionKey != null && encryptionKey.length() > 0;
    }

    /**
     * database and mainHandler are created here because the callbacks and posted runnables below
     * depend on both.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        database = new RecordedCallTable(this);
        mainHandler = new Handler(getMainLooper());
    }

    /**
     * Sends command 6 with the rows applied from the cloud. The list is null when no merge ran or
     * the sync failed early.
     */
    public void broadcastChangedItems(ArrayList<RecordedCall> changedItems){
        Intent appIntent = new Intent("com.zensalin.callrecorder.ACTION_DRIVE_SYNC");
        appIntent.putExtra("command", 6);
        appIntent.putParcelableArrayListExtra("changedItems", changedItems);
        LocalBroadcastManager.getInstance(this).sendBroadcast(appIntent);
    }

    /**
     * Merges the cloud database into the local one when it changed on Drive,
     * then uploads the local recorded calls. If the cloud database does not
     * exist yet, it is created and uploaded.
     */
    public void syncCloudDatabase(){
        if (SyncRestrictions.isSyncDisabled(CallRecorderApp.getAppContext()))
            return;

        if (!LicenseHelper.isNetworkAvailable(CallRecorderApp.getAppContext()))
            return;

        new AsyncTask<Void, Void, ArrayList<RecordedCall>>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected ArrayList<RecordedCall> doInBackground(Void... params) {
                ArrayList<RecordedCall> changedItems = null;
                try{
                    // With no stored folder id the app folder is created when missing. With one,
                    // the lookup only refreshes the stored ids and never creates a folder.
                    String rootAppFolderId = AppPreferences.getRootFolderDriveId(CallRecorderApp.getAppContext());
                    if (rootAppFolderId == null || rootAppFolderId.length() < 1){
                        findRootAppFolder(driveClient, true);
                    }else{
                        findRootAppFolder(driveClient, false);
                    }

                    // Returns null without network and throws CloudFileNotFoundException when the
                    // database is absent on Drive; that exception is handled by the catch further
                    // down.
                    Metadata databaseMetadata = getCloudDatabaseMetadata(DriveSyncManagerV2.this, driveClient, hasEncryptionKey());
                    long lastModifiedTime = AppPreferences.getCloudDatabaseModifiedTime(DriveSyncManagerV2.this);
                    boolean updateNeeded = false;
                    if (databaseMetadata != null){
                        // The cloud copy counts as changed only when it is strictly newer than the
                        // stored time. For example, stored 1000 and cloud 2000 sets updateNeeded,
                        // while equal times do not.
                        if ((databaseMetadata.getModifiedDate().getTime() > lastModifiedTime)){
                            updateNeeded = true;
                        }
                    }
                    // Nothing new on Drive and no earlier merge failures, so only the last-sync
                    // time is stamped, and only if the cloud database was found.
                    if (!updateNeeded && AppPreferences.isLocalDatabaseSynced(DriveSyncManagerV2.this)){
                        if (databaseMetadata != null){
                            AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                        }
                    }else{
                        try{
                            if (updateNeeded){
                                // Replaces the local copy of the cloud database before merging, so
                                // updateLocalDatabase reads the newest rows.
                                downloadAndDecryptDatabase(DriveSyncManagerV2.this, driveClient, encryptionKey);
                            }

                            // Applies cloud rows to the local table. first holds the rows applied,
                            // second the rows whose file or row could not be restored.
                            Pair<ArrayList<RecordedCall>, ArrayList<RecordedCall>> result =
                                    updateLocalDatabase(DriveSyncManagerV2.this, driveClient, encryptionKey);
                            changedItems = result.first;
                            AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                            if (updateNeeded){
                                // The cloud time is stored only after the merge returned. If it
                                // throws first, the next run sees the cloud copy as newer again
                                // and retries.
                                AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, databaseMetadata.getModifiedDate().getTime());
                            }
                            // Any failed row keeps the local database marked unsynced, so the next
                            // run merges again even when Drive has not changed.
                            if (result.second.size() > 0){
                                AppPreferences.setLocalDatabaseSynced(DriveSyncManagerV2.this, false);
                            }else{
                                AppPreferences.setLocalDatabaseSynced(DriveSyncManagerV2.this, true);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    try{
                        // Uploads pending recordings whether or not the merge succeeded. When
                        // nothing is pending, this also starts the cloud-database refresh through
                        // onRecordedCallUploaded.
                        uploadAllRecordedCalls(encryptionKey);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }catch(CloudFileNotFoundException e){
                    e.printStackTrace();
                    try{
                        // Drive has no cloud database, so a local one is created, then encrypted
                        // or copied and uploaded by restoreLocalDatabase. pendingUpload makes the
                        // upload's completion handler upload the recordings afterward.
                        BackupFiles.createCloudDatabase(DriveSyncManagerV2.this);
                        pendingUpload = true;
                        restoreLocalDatabase(encryptionKey);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }catch (RootAppFolderNotFoundException e){
                    e.printStackTrace();
                }
                return changedItems;
            }

            @Override
            protected void onPostExecute(ArrayList<RecordedCall> recordedCalls) {
                super.onPostExecute(recordedCalls);
                runningTasks.remove(this);
                // Runs on the main thread after the task, so receivers get command 6 even when
                // nothing changed.
                broadcastChangedItems(recordedCalls);
            }
        }.execute();
    }

    /**
     * Re-uploads the prepared cloud database through the REST uploader; onCompletion calls this
     * after a Drive API commit failed. A stored resource id is overwritten directly. Otherwise the
     * file is looked up on Drive and its id remembered, and when it is absent a new file is
     * created. The result is only logged.
     */
    public void uploadDatabaseFile(){
        new AsyncTask<Void, Void, Metadata>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected Metadata doInBackground(Void... params) {
                Metadata uploadedMetadata = null;
                String fileName = BackupFiles.ENCRYPTED_DATABASE_NAME;
                // Must match the names restoreLocalDatabase writes: the encrypted name with a key,
                // "record_calls.db" without one.
                if (!hasEncryptionKey())
                    fileName = "record_calls.db";
                // The upload file sits in the same directory as the app's "salephone.db" database.
                String databasePath = getDatabasePath("salephone.db").getParent().concat("/").concat(fileName);
                File autoEncryptedFile = new File(databasePath);
                if (autoEncryptedFile.exists() && autoEncryptedFile.length() > 0){
                    String uploadFileResourceId = AppPreferences.getDatabaseResourceId(DriveSyncManagerV2.this);
                    if (uploadFileResourceId != null && uploadFileResourceId.length() >= 1){
                        try {
                            String dbResourceId = uploadFileWithKey(databasePath, uploadFileResourceId);
                            if (dbResourceId == null || dbResourceId.length() <= 0)
                                return uploadedMetadata;

                            uploadedMetadata = fetchMetadataByResourceId(driveClient, dbResourceId);
                            if (uploadedMetadata == null)
                                return uploadedMetadata;
                            // Stores the new cloud modification time so the next syncCloudDatabase
                            // does not mistake this device's own upload for a remote change.
                            AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, uploadedMetadata.getModifiedDate().getTime());
                            AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                            AppPreferences.setCloudDatabaseUploaded(DriveSyncManagerV2.this, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UploadFileErrorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (RootAppFolderNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            Metadata cloudMetadata = findCloudFile(driveClient, fileName);
                            if (cloudMetadata != null) {
                                // The found metadata is returned even if the overwrite below
                                // fails, so a non-null result does not prove the upload succeeded.
                                uploadedMetadata = cloudMetadata;
                                String cloudEncryptedResourceId = cloudMetadata.getDriveId().getResourceId();
                                AppPreferences.setDatabaseResourceId(DriveSyncManagerV2.this, cloudEncryptedResourceId);
                                try {
                                    String resourceId = uploadFileWithKey(databasePath, cloudEncryptedResourceId);
                                    if (resourceId != null && resourceId.length() > 0){
                                        uploadedMetadata = fetchMetadataByResourceId(driveClient, resourceId);
                                        if (uploadedMetadata != null){
                                            AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, uploadedMetadata.getModifiedDate().getTime());
                                            AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                                            AppPreferences.setCloudDatabaseUploaded(DriveSyncManagerV2.this, true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UploadFileErrorException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (CloudFileNotFoundException e) {
                            e.printStackTrace();
                            try {
                                // Not on Drive yet, so a null id creates the file, and its new
                                // resource id is stored for later overwrites.
                                String dbResourceId = uploadFileWithKey(databasePath, null);
                                if (dbResourceId != null && dbResourceId.length() > 0) {
                                    AppPreferences.setDatabaseResourceId(DriveSyncManagerV2.this, dbResourceId);
                                    uploadedMetadata = fetchMetadataByResourceId(driveClient, dbResourceId);
                                    if (uploadedMetadata != null){
                                        AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, uploadedMetadata.getModifiedDate().getTime());
                                        AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            } catch (UploadFileErrorException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (RootAppFolderNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        } catch (RootAppFolderNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    // No prepared database file exists, so nothing is uploaded and null is
                    // returned.
                    Logger.debug(TAG, "asyncUploadLocalDatabaseUsingRest, encrypted database does not exist");
                }
                return uploadedMetadata;
            }

            @Override
            protected void onPostExecute(Metadata metadata) {
                super.onPostExecute(metadata);
                Logger.debug(TAG, "asyncUploadLocalDatabaseUsingRest, resource id=" + metadata);
                runningTasks.remove(this);
            }
        }.execute();
    }

    /**
     * Re-uploads the key file through the REST uploader; onCompletion calls this after a Drive API
     * commit of the key failed. It uses the same three routes as uploadDatabaseFile: stored id,
     * found on Drive, or new file. After a successful upload, handleDriveId continues to
     * finishDatabaseSync.
     */
    public void uploadEncryptedDatabase(){
        new AsyncTask<Void, Void, Metadata>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected Metadata doInBackground(Void... params) {
                Metadata uploadedMetadata = null;
                final String databasePath = BackupFiles.KEY_FILE_PATH;
                File autoEncryptedFile = new File(databasePath);
                if (autoEncryptedFile.exists() && autoEncryptedFile.length() > 0){
                    String uploadFileResourceId = AppPreferences.getKeyFileResourceId(DriveSyncManagerV2.this);
                    if (uploadFileResourceId != null && uploadFileResourceId.length() >= 1){
                        try {
                            String resourceId = uploadFileWithKey(databasePath, uploadFileResourceId);
                            if (resourceId != null && resourceId.length() > 0){
                                // Resolves the returned resource id to a DriveId so handleDriveId
                                // can read the uploaded file's metadata.
                                DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(driveClient, resourceId).await();
                                if (idResult != null && idResult.getStatus().isSuccess()){
                                    final DriveId driveId = idResult.getDriveId();
                                    handleDriveId(driveId, true);
                                    return null;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UploadFileErrorException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (RootAppFolderNotFoundException e) {
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            Metadata cloudMetadata = findCloudFile(driveClient, BackupFiles.KEY_FILE_NAME);
                            if (cloudMetadata != null) {
                                String cloudEncryptedResourceId = cloudMetadata.getDriveId().getResourceId();
                                // The found file's id is remembered before the overwrite, so later
                                // uploads target it even if this one fails.
                                AppPreferences.setKeyFileResourceId(DriveSyncManagerV2.this, cloudEncryptedResourceId);
                                uploadedMetadata = cloudMetadata; // to handle, uploadedMetadata != null => success condition
                                try {
                                    String resourceId = uploadFileWithKey(databasePath, cloudEncryptedResourceId);
                                    if (resourceId != null && resourceId.length() > 0){
                                        DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(driveClient, resourceId).await();
                                        if (idResult != null && idResult.getStatus().isSuccess()){
                                            final DriveId driveId = idResult.getDriveId();
                                            handleDriveId(driveId, true);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (UploadFileErrorException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (CloudFileNotFoundException e) {
                            e.printStackTrace();
                            try {
                                String dbResourceId = uploadFileWithKey(databasePath, null);
                                if (dbResourceId != null && dbResourceId.length() > 0) {
                                    // The id of the newly created key file is stored so later
                                    // uploads overwrite it instead of creating duplicates.
                                    AppPreferences.setKeyFileResourceId(DriveSyncManagerV2.this, dbResourceId);
                                    DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(driveClient, dbResourceId).await();
                                    if (idResult != null && idResult.getStatus().isSuccess()){
                                        final DriveId driveId = idResult.getDriveId();
                                        handleDriveId(driveId, true);
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            } catch (UploadFileErrorException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            } catch (RootAppFolderNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        } catch (RootAppFolderNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    Logger.debug(TAG, "asyncUploadLocalDatabaseUsingRest, encrypted database does not exist");
                }
                return uploadedMetadata;
            }

            @Override
            protected void onPostExecute(Metadata metadata) {
                super.onPostExecute(metadata);
                Logger.debug(TAG, "asyncUploadLocalDatabaseUsingRest, resource id=" + metadata);
                // A null result reports the key upload as failed. In password-change mode that
                // restores the old key, otherwise the local key is deleted and error 2 is
                // broadcast.
                if (metadata == null){
                    finishDatabaseSync(metadata, false);
                }
                runningTasks.remove(this);
            }
        }.execute();
    }

    /**
     * Deletes one recording from Drive and then its local row. The cloud name depends on whether
     * an encryption key is set. Returns true only when both deletes succeed, and a missing cloud
     * file surfaces as CloudFileNotFoundException.
     */
    private static boolean deleteCloudRecordedCall(final GoogleApiClient driveClient, String fileName, long recordedCallId, boolean hasEncryptionKey) throws CloudFileNotFoundException, RootAppFolderNotFoundException {
        String tempEncryptedRecordedCall = "encrypted_".concat(fileName);
        Metadata metadata = findCloudFile(driveClient, hasEncryptionKey ? tempEncryptedRecordedCall : fileName);
        boolean result = false;
        if (metadata != null){
            com.google.android.gms.common.api.Status status =
                    metadata.getDriveId().asDriveFile().delete(driveClient).await();
            if (status != null && status.isSuccess()){
                // The row is removed only after Drive confirms the delete, so a failed Drive
                // delete leaves the row in place for another try.
                result = new RecordedCallTable(CallRecorderApp.getAppContext()).deleteRecordedCall(recordedCallId) > 0;
            }
        }
        return result;
    }

    /**
     * Deletes in the background and broadcasts the outcome as command 2. A successful delete also
     * starts a full syncCloudDatabase so the change reaches the cloud database.
     */
    public void deleteCloudRecordAsync(final String fileName, final long recordedCallId){
        if (SyncRestrictions.isSyncDisabled(CallRecorderApp.getAppContext()))
            return;

        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                try{
                    // Exceptions, including a file already missing on Drive, become false, so the
                    // row stays and the broadcast reports failure.
                    return deleteCloudRecordedCall(driveClient, fileName, recordedCallId, hasEncryptionKey());
                }catch(Exception e){
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean){
                    try {
                        syncCloudDatabase();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Broadcast for both outcomes, after the follow-up sync has been started.
                broadcastDeleteResult(fileName, recordedCallId, aBoolean);
                runningTasks.remove(this);
            }
        }.execute();
    }

    /**
     * Command 2 carries the file name, the row id and whether both deletes succeeded.
     */
    public void broadcastDeleteResult(String fileName, long recordedCallId, boolean result){
        Intent appIntent = new Intent("com.zensalin.callrecorder.ACTION_DRIVE_SYNC");
        appIntent.putExtra("command", 2);
        appIntent.putExtra("fileName", fileName);
        appIntent.putExtra("recordId", recordedCallId);
        appIntent.putExtra("deletedResult", result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(appIntent);
    }

    /**
     * Final step of every key-file upload. After a password change it drops the "_old" backup on
     * success, or restores the key from it on failure, and broadcasts command 4 with 0 or 3.
     * Otherwise a successful upload with metadata goes on to read the keycode; a failure deletes
     * the local key and broadcasts error 2.
     */
    public void finishDatabaseSync(Metadata metadata, boolean success){
        if (passwordChanged){
            int errorCode = 0;
            // Cleared first so any later key-upload completion takes the normal path.
            passwordChanged = false;
            File oldDatabaseFile = new File(BackupFiles.KEY_FILE_PATH.concat("_old"));
            if (success){
                oldDatabaseFile.delete();
                errorCode = 0;
            }else{
                try {
                    // Puts the pre-change key file back so the old password keeps working. Copy
                    // failures are swallowed and the backup is deleted anyway.
                    FileUtils.copyFile(oldDatabaseFile, new File(BackupFiles.KEY_FILE_PATH));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                oldDatabaseFile.delete();
                errorCode = 3;
            }
            broadcastErrorCode(errorCode);
            return;
        }
        File oldDatabaseFile = new File(BackupFiles.KEY_FILE_PATH);
        if (success && metadata != null){
            downloadEncryptedDatabase(metadata);
        }else{
            // Removes the local key after a failed upload so the next unlock fetches or recreates
            // it instead of trusting an unsynced copy.
            oldDatabaseFile.delete();
            downloadEncryptedDatabase(null);
        }
    }

    /**
     * Gets the keycode from the key file, fetching the file from Drive only when the local copy is
     * missing or empty, and broadcasts command 3. The metadata only signals that a Drive copy
     * exists; null skips everything and reports error 2.
     */
    public void downloadEncryptedDatabase(Metadata cloudMetadata){
        int errorCode = 2;
        String keyCode = null;
        if (cloudMetadata != null){
            File decryptedFile = new File(RecordingStorage.getRecordedCallsPath().concat("/").concat(BackupFiles.KEY_FILE_NAME));
            if (!decryptedFile.exists() || decryptedFile.length() < 1) {
                try {
                    // The returned path is not used. The check below reads the file system again
                    // to see whether the key file arrived.
                    downloadFileFromDrive(driveClient, BackupFiles.KEY_FILE_NAME);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RootAppFolderNotFoundException e) {
                    e.printStackTrace();
                } catch (CloudFileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            decryptedFile = new File(RecordingStorage.getRecordedCallsPath().concat("/").concat(BackupFiles.KEY_FILE_NAME));
            if (decryptedFile.exists() && decryptedFile.length() > 0){
                try{
                    // Uses the password from the last command-3 intent. Success sets error 0, and
                    // the decrypted keycode goes out with the broadcast.
                    keyCode = BackupFiles.readKeycode(DriveSyncManagerV2.this, password, 2);
                    errorCode = 0;
                }catch(WrongPasswordException e){
                    e.printStackTrace();
                    errorCode = 1; // wrong password
                }catch(Exception ex){
                    ex.printStackTrace();
                    errorCode = 2; // error
                }
            }
        }
        broadcastPasswordError(keyCode, errorCode);
    }

    /**
     * REST retry for one recording that failed through the Drive API. filePath is the local path
     * that was uploaded, with the "encrypted_" prefix when a key is set. The upload result goes to
     * onRecordedCallUploaded.
     */
    public void uploadRecordCallAsync(final String filePath){
        new AsyncTask<Void, Void, String>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected String doInBackground(Void... params) {
                String resourceId = null;
                try {
                    resourceId = uploadFileWithKey(filePath, null);
                    if (resourceId != null && resourceId.length() > 0){
                        // Strips the prefix to get the row's file name, for example
                        // "encrypted_a.amr" becomes "a.amr". Without a key the name is used
                        // unchanged.
                        String filename = new File(filePath).getName().substring("encrypted_".length());
                        if (!hasEncryptionKey()){
                            filename = new File(filePath).getName();
                        }
                        // Both status updates run with the same arguments here and at every other
                        // upload success in this class.
                        database.markFileStatus(filename, "uploaded");
                        database.updateFileStatus(filename, "uploaded");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UploadFileErrorException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RootAppFolderNotFoundException e) {
                    e.printStackTrace();
                }
                return resourceId;
            }

            @Override
            protected void onPostExecute(String resourceId) {
                super.onPostExecute(resourceId);
                Logger.debug(TAG, "asyncUploadRecordCallUsingRest, resourceId=" + resourceId);
                // Runs even when the upload failed, so the cloud-database refresh still happens
                // once no API uploads remain.
                onRecordedCallUploaded(filePath, null, resourceId != null && resourceId.length() > 0);
                runningTasks.remove(this);
            }
        }.execute();
    }

    /**
     * Uploads every call whose row is not yet marked uploaded, encrypting each with the given key
     * when it is non-empty. When there is nothing to upload and no API upload is outstanding, it
     * posts onRecordedCallUploaded itself so the cloud database still gets refreshed.
     */
    private void uploadAllRecordedCalls(String keyCode) throws RootAppFolderNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        List<RecordedCall> recordedCalls = new RecordedCallTable(this).getNotUploadedCalls();
        for(RecordedCall rc : recordedCalls){
            // Each file is handled by uploadFile. Files under 50 MB finish synchronously through
            // REST, larger ones finish later through onCompletion.
            uploadRecordedCall(keyCode, RecordingStorage.getRecordedCallsPath().concat("/").concat(rc.getFileName()));
        }
        if (recordedCalls.isEmpty() && uploadingPaths.isEmpty()){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRecordedCallUploaded(null, null, true);
                }
            });
        }
    }

    /**
     * Despite its name, the password parameter receives the hashed encryption key from callers. A
     * non-empty key encrypts the recording into an "encrypted_" sibling file and uploads that;
     * otherwise the raw file is uploaded.
     */
    private void uploadRecordedCall(String password, String recordedCallPath)
            throws RootAppFolderNotFoundException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
        File recordedCallFile = new File(recordedCallPath);
        if (password != null && password.length() > 0){
            String encryptedPath = recordedCallFile.getParent().concat("/")
                    .concat("encrypted_".concat(recordedCallFile.getName()));
            FileEncryptor.encryptFile(recordedCallFile, encryptedPath, password, "1234567890!@#$%^".getBytes());
            uploadFile(new File(encryptedPath));
        }else{
            uploadFile(recordedCallFile);
        }
    }

    /**
     * Called after each recording upload and after a database upload when no recordings were
     * pending. The path, id and result are only logged. Once no Drive API uploads are outstanding,
     * local rows are merged into the cloud database, and it is re-uploaded when rows changed or it
     * is not yet marked uploaded.
     */
    public void onRecordedCallUploaded(final String recordedCallPath, DriveId driveId, boolean success){
        Logger.debug(TAG, "resultUploadingRecordedCall, driveId=" + driveId + ", success=" + success);
        if (uploadingPaths.isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    runningTasks.add(this);
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Throws FileNotFoundException when the cloud database has not been
                        // downloaded or created yet. That is caught below and nothing is uploaded.
                        int count = updateCloudDatabase(DriveSyncManagerV2.this, driveClient, hasEncryptionKey());
                        if (count > 0 || !AppPreferences.isCloudDatabaseUploaded(DriveSyncManagerV2.this)) {
                            // Cleared before the upload, so if the upload fails the next call
                            // re-uploads even when no rows changed.
                            AppPreferences.setCloudDatabaseUploaded(DriveSyncManagerV2.this, false);
                            restoreLocalDatabase(encryptionKey);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    runningTasks.remove(this);
                }
            }.execute();
        }
    }

    /**
     * Picks the route by size: under 50 MB uses the synchronous REST uploader, which posts its own
     * result; 50 MB or more uses the Drive API, which reports through onCompletion. For example, a
     * 10 MB file goes through REST. Missing or empty files, or no network, skip the upload
     * silently.
     */
    private void uploadFile(File file) throws RootAppFolderNotFoundException, IOException {
        if (file.exists() && file.length() > 0 && LicenseHelper.isNetworkAvailable(this)) {
            if (file.length() < (50 * 1024 * 1024)) // 50MB
                uploadFileUsingRest(file);
            else
                uploadFileUsingApi(file);
        }
    }

    /**
     * Uploads through the Drive API with completion notification. A path already in uploadingPaths
     * is skipped. A file not found on Drive is created in the app folder; a found one has its
     * contents overwritten. The local absolute path is both the tracking tag and the
     * uploadingPaths entry, and onCompletion removes it.
     */
    private void uploadFileUsingApi(File file) throws RootAppFolderNotFoundException, IOException {
        Logger.debug(TAG, "uploadFileToDriveUsingApi");
        if (file.exists() && file.length() > 0 && LicenseHelper.isNetworkAvailable(CallRecorderApp.getAppContext())) {
            boolean uploading = false;
            for (String path : uploadingPaths) {
                if (path.equals(file.getAbsolutePath())) {
                    uploading = true;
                    break;
                }
            }
            Metadata metadata = null;
            if (!uploading) {
                try {
                    // A found file goes to the overwrite branch below. CloudFileNotFoundException
                    // leads to creating a new file instead.
                    metadata = findCloudFile(driveClient, file.getName());
                } catch (CloudFileNotFoundException e) {
                    e.printStackTrace();
                    DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(driveClient).await();
                    if (driveContentsResult.getStatus().isSuccess()) {
                        DriveContents driveContents = driveContentsResult.getDriveContents();
                        OutputStream outputStream = driveContents.getOutputStream();
                        FileInputStream fileInputStream = new FileInputStream(file);
                        int read = 0;
                        // Streams the local file into the Drive contents in 2 KB chunks before the
                        // contents are committed.
                        byte[] buffer = new byte[2 * 1024];
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.flush();
                        fileInputStream.close();
                        outputStream.close();
                        MetadataChangeSet changeSet =
                                new MetadataChangeSet.Builder().setTitle(file.getName()).build();
                        // The app folder is stored as an encoded DriveId string, which is decoded
                        // here to create the file inside it.
                        String rootFolderResourceId = AppPreferences.getRootFolderDriveId(CallRecorderApp.getAppContext());
                        if (rootFolderResourceId != null && rootFolderResourceId.length() >= 1) {
                            DriveFolder rootFolder = DriveId.decodeFromString(rootFolderResourceId).asDriveFolder();
                            // The tracking tag lets onCompletion tell key, database and recording
                            // uploads apart by the path's suffix. The conflict strategy lets this
                            // upload overwrite the remote file.
                            ExecutionOptions options = new ExecutionOptions.Builder().setNotifyOnCompletion(true)
                                    .setTrackingTag(file.getAbsolutePath()).setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE).build();
                            // Added before the blocking create so a quick completion event finds
                            // the path to remove. It is taken out again if the create fails
                            // immediately.
                            uploadingPaths.add(file.getAbsolutePath());
                            DriveFolder.DriveFileResult driveFileResult = rootFolder.createFile(driveClient, changeSet, driveContents, options).await();
                            if (driveFileResult != null && driveFileResult.getStatus().isSuccess()) {
                                // The change subscription makes Drive deliver onChange events for
                                // this file, which this class only logs.
                                driveFileResult.getDriveFile().addChangeSubscription(driveClient);
                            } else {
                                uploadingPaths.remove(file.getAbsolutePath());
                            }
                        } else {
                            throw new RootAppFolderNotFoundException();
                        }
                    }
                    // The create branch ends here, so the overwrite branch below only runs for
                    // files found on Drive.
                    return;
                }
                if (metadata != null) {
                    final DriveFile driveFile = metadata.getDriveId().asDriveFile();
                    DriveApi.DriveContentsResult driveContentsResult = driveFile.open(driveClient, DriveFile.MODE_WRITE_ONLY, null).await();
                    if (driveContentsResult != null && driveContentsResult.getStatus().isSuccess()) {
                        DriveContents driveContents = driveContentsResult.getDriveContents();
                        OutputStream outputStream = driveContents.getOutputStream();
                        FileInputStream fileInputStream = new FileInputStream(file);
                        int read = 0;
                        byte[] buffer = new byte[2 * 1024];
                        while ((read = fileInputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.flush();
                        fileInputStream.close();
                        outputStream.close();
                        ExecutionOptions options = new ExecutionOptions.Builder().setNotifyOnCompletion(true)
                                .setTrackingTag(file.getAbsolutePath()).setConflictStrategy(ExecutionOptions.CONFLICT_STRATEGY_OVERWRITE_REMOTE).build();
                        // Added before the commit for the same reason as in the create branch, and
                        // removed when the commit fails at once.
                        uploadingPaths.add(file.getAbsolutePath());
                        com.google.android.gms.common.api.Status status = driveContents.commit(driveClient, null, options).await();
                        if (status.isSuccess()) {
                            driveFile.addChangeSubscription(driveClient);
                        } else {
                            uploadingPaths.remove(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads synchronously through DriveUploader and posts the outcome to the main thread
     * according to the file's suffix. Key files go to finishDatabaseSync, database files to
     * onMetadataSynced, and recordings to onRecordedCallUploaded. The result is posted even on
     * failure, with success false.
     */
    private void uploadFileUsingRest(final File file){
        Logger.debug(TAG, "uploadFileToDriveUsingRest");
        if (!file.exists() || file.length() <= 0 || !LicenseHelper.isNetworkAvailable(this))
            return;

        String fileName = file.getName();
        String rootFolder = AppPreferences.getRootFolderResourceId(this);
        String fileResourceId = null;
        // Only the key file and the two database names have a stored resource id. Recordings rely
        // on the Drive lookup alone.
        if (fileName.endsWith(BackupFiles.KEY_FILE_NAME))
            fileResourceId = AppPreferences.getKeyFileResourceId(this);
        else if (fileName.endsWith(BackupFiles.ENCRYPTED_DATABASE_NAME) || fileName.endsWith("record_calls.db"))
            fileResourceId = AppPreferences.getDatabaseResourceId(this);

        boolean fileUploaded = false;
        Metadata metadata = null;
        try {
            metadata = findCloudFile(driveClient, fileName);
            // A file found on Drive wins over the stored id. Either one makes the uploader
            // overwrite that file instead of creating a new one.
            if (metadata != null || (fileResourceId != null && fileResourceId.length() > 0)){
                String resourceId = metadata != null ? metadata.getDriveId().getResourceId() : fileResourceId;
                resourceId = DriveUploader.uploadFile(this, file.getAbsolutePath(), resourceId, rootFolder);
                // A null or empty id from the uploader means failure, so fileUploaded stays false
                // and the handlers below get success false.
                if (resourceId != null){
                    if (resourceId.length() > 0){
                        fileResourceId = resourceId;
                        fileUploaded = true;
                        metadata = fetchMetadataByResourceId(driveClient, fileResourceId);
                    }
                }
            }
        } catch (CloudFileNotFoundException e) {
            e.printStackTrace();
            try {
                // Not found on Drive: the stored id, possibly null, is passed on. With null the
                // uploader creates a new file.
                String resourceId = DriveUploader.uploadFile(this, file.getAbsolutePath(), fileResourceId, rootFolder);
                if (resourceId != null && resourceId.length() > 0){
                    fileResourceId = resourceId;
                    fileUploaded = true;
                    metadata = fetchMetadataByResourceId(driveClient, fileResourceId);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (UploadFileErrorException e1) {
                e1.printStackTrace();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (RootAppFolderNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UploadFileErrorException e) {
            e.printStackTrace();
        }
        // The key-file suffix is checked before the database names. Only a successful upload
        // replaces the stored key-file id.
        if (fileName.endsWith(BackupFiles.KEY_FILE_NAME)){
            if (fileUploaded)
                AppPreferences.setKeyFileResourceId(this, fileResourceId);
            final Metadata uploadedMetadata = metadata;
            final boolean uploadSuccess = fileUploaded;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    finishDatabaseSync(uploadedMetadata, uploadSuccess);
                }
            });
        }else if (fileName.endsWith(BackupFiles.ENCRYPTED_DATABASE_NAME) || fileName.endsWith("record_calls.db")){
            if (fileUploaded)
                AppPreferences.setDatabaseResourceId(this, fileResourceId);
            final Metadata uploadedMetadata = metadata;
            final boolean uploadSuccess = fileUploaded;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onMetadataSynced(uploadedMetadata, uploadSuccess);
                }
            });
        }else{
            if (fileUploaded){
                if (hasEncryptionKey()){
                    // Strips the "encrypted_" prefix to match the row's file name, as in
                    // uploadRecordCallAsync and onCompletion.
                    database.markFileStatus(fileName.substring("encrypted_".length()), "uploaded");
                    database.updateFileStatus(fileName.substring("encrypted_".length()), "uploaded");
                }else{
                    database.markFileStatus(fileName, "uploaded");
                    database.updateFileStatus(fileName, "uploaded");
                }
            }
            final Metadata uploadedMetadata = metadata;
            final boolean uploadSuccess = fileUploaded;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onRecordedCallUploaded(file.getAbsolutePath(), // full file path
                            uploadedMetadata != null ? uploadedMetadata.getDriveId() : null,
                            uploadSuccess);
                }
            });
        }
    }

    /**
     * Finds the cloud database under its encrypted or plain name, depending on encryptionLock.
     * Returns null without network instead of throwing.
     */
    private static Metadata getCloudDatabaseMetadata(final Context context, final GoogleApiClient driveClient, boolean encryptionLock)
            throws CloudFileNotFoundException, RootAppFolderNotFoundException {
        if (!LicenseHelper.isNetworkAvailable(context))
            return null;
        return findCloudFile(driveClient, encryptionLock ? BackupFiles.ENCRYPTED_DATABASE_NAME : "record_calls.db");
    }

    /**
     * Finds a file by exact name in the app folder and deletes every copy but the newest. The REST
     * search runs first and each id's metadata is folded through keepNewerMetadata. If that yields
     * nothing, a Drive API query of non-trashed children runs instead. Throws
     * CloudFileNotFoundException when both come up empty and RootAppFolderNotFoundException when
     * the folder cannot be found or created. A failed API query returns null.
     */
    private static Metadata findCloudFile(final GoogleApiClient driveClient, final String fileName)
            throws CloudFileNotFoundException, RootAppFolderNotFoundException {
        Metadata result = null;

        String rootFolderResourceId = AppPreferences.getRootFolderDriveId(CallRecorderApp.getAppContext());
        if (rootFolderResourceId == null || rootFolderResourceId.length() < 1){
            // Called for its side effect of storing the folder ids. Its return value is not used;
            // only the stored id is read again.
            getRootAppFolder(driveClient);
            rootFolderResourceId = AppPreferences.getRootFolderDriveId(CallRecorderApp.getAppContext());
            if (rootFolderResourceId == null || rootFolderResourceId.length() < 1)
                throw new RootAppFolderNotFoundException();
        }

        try {
            // Searches by the folder's resource id, unlike the fallback query, which uses the
            // encoded DriveId.
            String[] rs = DriveUploader.findFileIds(CallRecorderApp.getAppContext(), fileName,
                    AppPreferences.getRootFolderResourceId(CallRecorderApp.getAppContext()), false, false);
            if (rs != null && rs.length > 0){
                for(String id : rs){
                    result = keepNewerMetadata(driveClient, result, fetchMetadataByResourceId(driveClient, id));
                }
                // Any REST failure, or a search with no usable metadata, falls through to the API
                // query below.
                if (result != null)
                    return result;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (UploadFileErrorException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Matches the exact title among non-trashed children of the app folder.
        Query query = new Query.Builder()
                .addFilter(Filters.and(Filters.eq(SearchableField.TITLE, fileName),
                        Filters.eq(SearchableField.TRASHED, false))).build();
        DriveApi.MetadataBufferResult metadataBufferResult =
                DriveId.decodeFromString(rootFolderResourceId).asDriveFolder().queryChildren(driveClient, query).await();
        if (metadataBufferResult == null || !metadataBufferResult.getStatus().isSuccess())
            return null;
        MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
        if (metadataBuffer == null)
            return null;
        Iterator<Metadata> iterator = metadataBuffer.iterator();
        while(iterator != null && iterator.hasNext()){
            // Duplicates are deleted while scanning, so after a successful call only one copy of
            // the name remains on Drive.
            result = keepNewerMetadata(driveClient, result, iterator.next());
        }
        if (result == null)
            throw new CloudFileNotFoundException(fileName);
        return result;
    }

    /**
     * Returns whichever of the two has the later modification time and deletes the other from
     * Drive, as a folder or a file according to its MIME type. Ties keep o. For example, o
     * modified at 100 and n at 200 returns n and deletes o. With o null it returns n and deletes
     * nothing. Delete failures are only logged.
     */
    private static Metadata keepNewerMetadata(final GoogleApiClient driveClient, Metadata o, Metadata n){
        Metadata result = o;
        if (o != null){
            if (o.getModifiedDate().getTime() >= n.getModifiedDate().getTime()){
                result = o;
                try{
                    if (n.getMimeType() != null && n.getMimeType().equals("application/vnd.google-apps.folder")){
                        n.getDriveId().asDriveFolder().delete(driveClient).await();
                        Logger.debug(TAG, "getFileInfo, deleted new folder");
                    }else{
                        n.getDriveId().asDriveFile().delete(driveClient).await();
                        Logger.debug(TAG, "getFileInfo, deleted new file or new file");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }else{
                result = n;
                try{
                    if (o.getMimeType() != null && o.getMimeType().equals("application/vnd.google-apps.folder")){
                        o.getDriveId().asDriveFolder().delete(driveClient).await();
                        Logger.debug(TAG, "getFileInfo, deleted new folder");
                    }else{
                        o.getDriveId().asDriveFile().delete(driveClient).await();
                        Logger.debug(TAG, "getFileInfo, deleted new file or new file");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }else
            result = n;
        return result;
    }

    /**
     * Resolves a resource id to its DriveId, opens the file read-only and reads its metadata,
     * blocking on each step. Returns null when the id cannot be resolved or the metadata read
     * fails.
     */
    private static Metadata fetchMetadataByResourceId(final GoogleApiClient driveClient, String resourceId){
        Metadata metadata = null;
        DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(driveClient, resourceId).await();
        if (idResult != null && idResult.getStatus().isSuccess()){
            DriveFile driveFile = idResult.getDriveId().asDriveFile();
            // The open's result is not checked. Only the metadata read below decides the outcome.
            driveFile.open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
            DriveResource.MetadataResult metadataResult =
                    driveFile.getMetadata(driveClient).await();
            if (metadataResult != null && metadataResult.getStatus().isSuccess()){
                metadata = metadataResult.getMetadata();
            }
        }
        return metadata;
    }

    /**
     * Merges local rows into the local copy of the cloud database and returns how many rows it
     * wrote there. Rows match by created time. A local row that is newer replaces the cloud row; a
     * row missing from the cloud is added only when its file is on Drive or its status is
     * "deleted".
     */
    private static int updateCloudDatabase(Context context, GoogleApiClient driveClient, boolean hasEncryption)
            throws FileNotFoundException{
        int count = 0;
        String autoEncryptedDatabaseFilePath =
                context.getDatabasePath("salephone.db").getParent().concat("/").concat(BackupFiles.CLOUD_DATABASE_NAME);
        File autoEncryptFile = new File(autoEncryptedDatabaseFilePath);

        // Needs the cloud database file already in the app's database directory, put there by a
        // download or by creating it.
        if (!autoEncryptFile.exists() || autoEncryptFile.length() < 1)
            throw new FileNotFoundException("Cloud database file is not downloaded");

        SQLiteDatabase autoEncryptedDatabase =
                SQLiteDatabase.openDatabase(autoEncryptedDatabaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        RecordedCallTable encryptedRecordedCallDatabase = new RecordedCallTable(autoEncryptedDatabase);
        RecordedCallTable localRecordedCallDatabase = new RecordedCallTable(context);
        CloudRecordTracker cloudRecordTracker = new CloudRecordTracker(context);
        List<RecordedCall> localRecordedCalls = localRecordedCallDatabase.getAllRecordedCalls();
        List<RecordedCall> uploadedRecordedCalls = encryptedRecordedCallDatabase.getAllRecordedCalls();

        // Rows are tagged with the Google account as "google_" plus the second element of the
        // stored account pair.
        String accountName = "google_" + AppPreferences.getGoogleAccount(context)[1];
        for(RecordedCall rc : localRecordedCalls){
            boolean hasContain = false;
            for(RecordedCall crc : uploadedRecordedCalls){
                // Created time is the row identity across devices. Only the first cloud row with
                // the same created time is compared.
                if (rc.getCreatedTime() == crc.getCreatedTime()){
                    hasContain = true;
                    // Strictly newer local changes win. For example, local modified 500 and cloud
                    // 400 overwrites the cloud row; equal times leave it.
                    if (rc.getModifiedTime() > crc.getModifiedTime()){
                        rc.setAccount(accountName);
                        localRecordedCallDatabase.updateAccount(rc.getId(), accountName);
                        encryptedRecordedCallDatabase.saveCall(rc, true);
                        count++;
                    }
                    break;
                }
            }
            if (hasContain)
                continue;

            // When the cloud lookup fails, the uploaded state decides
            boolean uploaded = false;
            boolean existedInCloud = false;
            try{
                // Files already marked missing are skipped, as are rows tagged with another
                // account. Untagged rows count as this account's.
                boolean uploadable = !cloudRecordTracker.isMarkedMissing(rc.getFileName()) &&
                        (rc.getAccount() == null || rc.getAccount().length() < 1 || rc.getAccount().equals(accountName));
                if (uploadable) {
                    if (hasEncryption){
                        uploaded = rc.getStatus().equals("uploaded");
                        if (uploaded){
                            // A file that is marked uploaded must also be found on Drive before
                            // its row is added. The lookup also deletes duplicate copies.
                            Metadata encryptedRecordedCallMetadata = findCloudFile(driveClient, "encrypted_".concat(rc.getFileName()));
                            existedInCloud = encryptedRecordedCallMetadata != null;
                        }
                    }else{
                        uploaded = rc.getStatus().equals("uploaded");
                        if (uploaded){
                            Metadata rawRecordedCallMetadata = findCloudFile(driveClient, rc.getFileName());
                            existedInCloud = rawRecordedCallMetadata != null;
                        }
                    }
                }
            }catch(CloudFileNotFoundException e){
                existedInCloud = uploaded;
                e.printStackTrace();
                // Marks the name so later merges skip the Drive lookup for a file already found
                // missing.
                cloudRecordTracker.markMissing(rc.getFileName());
            }catch(Exception ex){
                existedInCloud = uploaded;
                ex.printStackTrace();
            }
            // "deleted" rows reach the cloud database even when their file is not on Drive, so the
            // deletion spreads to other devices.
            if (existedInCloud || rc.getStatus().equals("deleted")){
                if (existedInCloud){
                    rc.setAccount(accountName);
                    localRecordedCallDatabase.updateAccount(rc.getId(), accountName);
                }
                encryptedRecordedCallDatabase.saveCall(rc, true);
                count++;
            }
        }
        Logger.debug(TAG, "updateCloudDatabase, count=" + count);
        // Closed before returning so restoreLocalDatabase can encrypt or copy a complete file.
        autoEncryptedDatabase.close();
        return count;
    }

    /**
     * Applies cloud rows to the local table. A cloud row newer than its local match, or with no
     * local match, goes through syncRecordedCall, which restores the file when needed. Returns the
     * rows applied and the rows that failed.
     */
    private static Pair<ArrayList<RecordedCall>, ArrayList<RecordedCall>> updateLocalDatabase(Context context, GoogleApiClient driveClient, String encryptionKey)
            throws FileNotFoundException{
        String autoEncryptedDatabaseFilePath =
                context.getDatabasePath("salephone.db").getParent().concat("/").concat(BackupFiles.CLOUD_DATABASE_NAME);
        File autoEncryptFile = new File(autoEncryptedDatabaseFilePath);

        if (!autoEncryptFile.exists() || autoEncryptFile.length() < 1)
            throw new FileNotFoundException("Cloud database file is not downloaded");

        SQLiteDatabase autoEncryptedDatabase =
                SQLiteDatabase.openDatabase(autoEncryptedDatabaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);
        RecordedCallTable encryptedRecordedCallDatabase = new RecordedCallTable(autoEncryptedDatabase);
        RecordedCallTable localRecordedCallDatabase = new RecordedCallTable(context);
        List<RecordedCall> localRecordedCalls = localRecordedCallDatabase.getAllRecordedCalls();
        List<RecordedCall> cloudRecordedCalls = encryptedRecordedCallDatabase.getAllRecordedCalls();
        ArrayList<RecordedCall> downloaded = new ArrayList<RecordedCall>();
        ArrayList<RecordedCall> failedToDownload = new ArrayList<RecordedCall>();
        String accountName = null;
        // The account of the first enabled provider is used, with this first check taking
        // precedence over the Google account. With neither enabled the name stays null.
        if (AppPreferences.isDropboxEnabled(context)){
            accountName = "dropbox_" + AppPreferences.getDropboxAccount(context)[1];
        }else if (AppPreferences.isGoogleDriveEnabled(context)){
            accountName = "google_" + AppPreferences.getGoogleAccount(context)[1];
        }
        for(RecordedCall rc : cloudRecordedCalls){
            boolean hasContain = false;
            for(RecordedCall crc : localRecordedCalls){
                if (crc.getCreatedTime() == rc.getCreatedTime()){
                    hasContain = true;
                    // Only strictly newer cloud rows are applied. Equal modification times leave
                    // the local row as it is and count in neither list.
                    if (crc.getModifiedTime() < rc.getModifiedTime()){
                        try {
                            // The account is filled in only for untagged cloud rows, so rows
                            // tagged by other devices keep their account.
                            if (rc.getAccount() == null || rc.getAccount().length() < 1)
                                rc.setAccount(accountName);
                            boolean result = syncRecordedCall(localRecordedCallDatabase,
                                    driveClient, encryptionKey, rc);
                            if (result){
                                downloaded.add(rc);
                            }else{
                                failedToDownload.add(rc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            failedToDownload.add(rc);
                        }
                    }
                    break;
                }
            }
            if (hasContain)
                continue;
            try {
                if (rc.getAccount() == null || rc.getAccount().length() < 1)
                    rc.setAccount(accountName);
                boolean result = syncRecordedCall(localRecordedCallDatabase,
                        driveClient, encryptionKey, rc);
                if (result){
                    downloaded.add(rc);
                }else{
                    failedToDownload.add(rc);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failedToDownload.add(rc);
            }
        }
        autoEncryptedDatabase.close();
        Logger.debug(TAG, "updateLocalDatabase, count=" + downloaded.size() + ", fail=" + failedToDownload.size());
        return new Pair<ArrayList<RecordedCall>, ArrayList<RecordedCall>>(downloaded, failedToDownload);
    }

    /**
     * Applies one cloud row locally. An "uploaded" row needs its file: it is downloaded when
     * missing, decrypted when a key is set, and the row saved only if the file ends up non-empty.
     * A "deleted" row is saved and its local file removed. Any other status returns false and
     * counts as a failure.
     */
    private static boolean syncRecordedCall(final RecordedCallTable database, final GoogleApiClient driveClient,
                                           final String encryptionKey, final RecordedCall rc)
            throws CloudFileNotFoundException, RootAppFolderNotFoundException,
            IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        boolean result = false;
        boolean uploaded = rc.getStatus().equals("uploaded");
        if (uploaded){
            File localRecordedFile = new File(RecordingStorage.getRecordedCallsPath(), rc.getFileName());
            if (!localRecordedFile.exists() || localRecordedFile.length() < 1) {
                // Same naming rule as uploads: the "encrypted_" prefix only when a key is set.
                String fileOnCloud = "encrypted_".concat(rc.getFileName());
                if (encryptionKey == null || encryptionKey.length() < 1)
                    fileOnCloud = rc.getFileName();
                String downloadedEncryptedFilePath = downloadFileFromDrive(driveClient, fileOnCloud);
                if (downloadedEncryptedFilePath != null){
                    File downloadedEncryptedFile = new File(downloadedEncryptedFilePath);
                    if (encryptionKey != null && encryptionKey.length() >= 1){
                        FileEncryptor.decryptFile(downloadedEncryptedFile, localRecordedFile.getAbsolutePath(),
                                encryptionKey, "1234567890!@#$%^".getBytes());
                        downloadedEncryptedFile.delete();
                    }else{
                        if (!downloadedEncryptedFile.getAbsolutePath().equalsIgnoreCase(localRecordedFile.getAbsolutePath())){
                            FileUtils.copyFile(downloadedEncryptedFile, localRecordedFile);
                            downloadedEncryptedFile.delete();
                        }
                    }
                }
            }
            if (localRecordedFile.exists() && localRecordedFile.length() > 0){
                // The row counts as restored only when the save reports a positive result.
                result = database.saveCall(rc, true) > 0;
            }
        }else if (rc.getStatus().equals("deleted")){
            // Any save result other than -1 counts here, and the local recording is then deleted.
            if (database.saveCall(rc, true) != -1){
                new File(RecordingStorage.getRecordedCallsPath(), rc.getFileName()).delete();
                result = true;
            }
        }
        return result;
    }

    /**
     * Downloads the cloud database under its encrypted or plain name. With a key it is decrypted
     * into a ".tmp" file beside the download, then copied to the cloud-database path next to the
     * app database. Returns that path, and throws FileNotFoundException when the download is
     * missing or empty.
     */
    private static String downloadAndDecryptDatabase(Context context, GoogleApiClient driveClient, String encryptionKey)
            throws CloudFileNotFoundException, RootAppFolderNotFoundException,
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException{
        String fileOnCloud = "record_calls.db";
        if (encryptionKey != null && encryptionKey.length() > 0){
            fileOnCloud = BackupFiles.ENCRYPTED_DATABASE_NAME;
        }
        String downloadFilePath = downloadFileFromDrive(driveClient, fileOnCloud);
        File downloadFile = new File(downloadFilePath);
        if (downloadFile.exists() && downloadFile.length() > 0){
            String localDatabaseFilePath =
                    context.getDatabasePath("salephone.db").getParent().concat("/").concat(BackupFiles.CLOUD_DATABASE_NAME);
            File localDatabaseFile = new File(localDatabaseFilePath);
            if (encryptionKey != null && encryptionKey.length() > 0){
                File tempFile = new File(downloadFilePath);
                // The temporary decrypted file is named after the cloud database with ".tmp" in
                // the recordings directory, so it never overwrites the target directly.
                String tempFileParent = tempFile.getParent().concat("/").concat(BackupFiles.CLOUD_DATABASE_NAME).concat(".tmp");
                FileEncryptor.decryptFile(downloadFile, tempFileParent,
                        encryptionKey, "1234567890!@#$%^".getBytes());
                downloadFile = new File(tempFileParent);
            }
            FileUtils.copyFile(downloadFile, localDatabaseFile);
            // Intermediate files are deleted unless one of them is the target itself.
            if (!downloadFile.getAbsolutePath().equalsIgnoreCase(localDatabaseFilePath))
                downloadFile.delete();
            if (!(new File(downloadFilePath).getAbsolutePath().equalsIgnoreCase(localDatabaseFilePath)))
                new File(downloadFilePath).delete();
            return localDatabaseFilePath;
        }else{
            throw new FileNotFoundException("Encrypted database is not downloaded.");
        }
    }

    /**
     * Prepares the local cloud database for upload and starts it. With a key it is encrypted under
     * the encrypted database name; without one it is copied to "record_calls.db". The completion
     * goes to onMetadataSynced through REST, or to syncDriveIdAsync through onCompletion.
     */
    private void restoreLocalDatabase(String keyCode) throws RootAppFolderNotFoundException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        String autoEncryptedDatabaseFilePath =
                getDatabasePath("salephone.db").getParent().concat("/").concat(BackupFiles.CLOUD_DATABASE_NAME);
        File autoEncryptFile = new File(autoEncryptedDatabaseFilePath);

        if (!autoEncryptFile.exists() || autoEncryptFile.length() < 1)
            throw new FileNotFoundException("Cloud database file is not downloaded");

        String uploadFilePath = autoEncryptFile.getParent().concat("/").concat(BackupFiles.ENCRYPTED_DATABASE_NAME);
        if (keyCode != null && keyCode.length() > 0){
            FileEncryptor.encryptFile(autoEncryptFile, uploadFilePath, keyCode, "1234567890!@#$%^".getBytes());
        }else{
            uploadFilePath = autoEncryptFile.getParent().concat("/").concat("record_calls.db");
            FileUtils.copyFile(autoEncryptFile, new File(uploadFilePath));
        }
        uploadFile(new File(uploadFilePath));
    }

    /**
     * Downloads a file from the app folder into the recordings directory under the same name,
     * overwriting any local copy. Returns the local path, or null when the contents cannot be
     * opened. Throws when the file is not on Drive.
     */
    private static String downloadFileFromDrive(GoogleApiClient driveClient, String fileOnCloud)
            throws CloudFileNotFoundException, RootAppFolderNotFoundException, IOException {
        Logger.debug(TAG, "downloadFileOnDrive, pathOnCloud=" + fileOnCloud);
        String recordedCallFilePath = RecordingStorage.getRecordedCallsPath().concat("/").concat(fileOnCloud);
        File recordedCallFile = new File(recordedCallFilePath);
        File parentFile = recordedCallFile.getParentFile();
        // Creates the recordings directory if needed so the output stream can open.
        if (parentFile != null && !parentFile.exists())
            parentFile.mkdirs();
        Metadata metadata = findCloudFile(driveClient, fileOnCloud);
        if (metadata != null){
            DriveFile driveFile = metadata.getDriveId().asDriveFile();
            DriveApi.DriveContentsResult contentsResult = driveFile.open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
            if (contentsResult != null && contentsResult.getStatus().isSuccess()){
                InputStream inputStream = contentsResult.getDriveContents().getInputStream();
                FileOutputStream fileOutputStream = new FileOutputStream(recordedCallFile);
                int read = 0;
                byte[] buffer = new byte[2 * 1024];
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                // Releases the contents that were opened read-only, since nothing was changed.
                contentsResult.getDriveContents().discard(driveClient);
                return recordedCallFilePath;
            }
        }
        return null;
    }

    /**
     * Uploads through DriveUploader into the app folder. A null id creates a file, a known id
     * overwrites it. When the folder's resource id is not stored yet, it is derived from the
     * stored encoded DriveId and cached. With neither stored, RootAppFolderNotFoundException is
     * thrown.
     */
    public String uploadFileWithKey(String filePath, String fileResourceId)
            throws RootAppFolderNotFoundException, UploadFileErrorException, IOException, JSONException {
        String rootFolder = AppPreferences.getRootFolderResourceId(this);
        if (rootFolder == null || rootFolder.length() < 1){
            String rootFolderResourceId = AppPreferences.getRootFolderDriveId(this);
            if (rootFolderResourceId == null || rootFolderResourceId.length() <= 0)
                throw new RootAppFolderNotFoundException();
            DriveFolder driveFolder = DriveId.decodeFromString(rootFolderResourceId).asDriveFolder();
            rootFolder = driveFolder.getDriveId().getResourceId();
            if (rootFolder != null && rootFolder.length() > 0){
                AppPreferences.setRootFolderResourceId(this, rootFolder);
            }
        }
        return DriveUploader.uploadFile(this, filePath,
                fileResourceId, rootFolder);
    }

    /**
     * Completion path of a database upload made through the Drive API. A failed upload does
     * nothing here. With pendingUpload set, the new cloud time is stamped and all recordings
     * uploaded, and the flag is cleared on the main thread. Otherwise only the times are stamped
     * and the database marked uploaded.
     */
    public void syncDriveIdAsync(final DriveId driveId, boolean success) {
        if (success) {
            AsyncTask<Void, Void, Void> asyncTask = null;
            if (pendingUpload) {
                asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        runningTasks.add(this);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        DriveFile file = driveId.asDriveFile();
                        if (file != null) {
                            Metadata metadata =
                                    openDriveFileMetadata(file, driveClient);
                            if (metadata != null) {
                                // Storing the cloud modification time stops the next sync from
                                // downloading this device's own upload as a remote change.
                                AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, metadata.getModifiedDate().getTime());
                                AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                            }
                        }
                        try {
                            uploadAllRecordedCalls(encryptionKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Cleared in onPostExecute, after the recordings upload, so this upload
                        // runs only once per created database.
                        pendingUpload = false;
                        runningTasks.remove(this);
                    }
                };

            } else {
                asyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        runningTasks.add(this);
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        DriveFile file = driveId.asDriveFile();
                        if (file != null) {
                            Metadata metadata =
                                    openDriveFileMetadata(file, driveClient);
                            if (metadata != null) {
                                AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, metadata.getModifiedDate().getTime());
                                AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                                AppPreferences.setCloudDatabaseUploaded(DriveSyncManagerV2.this, true);
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        runningTasks.remove(this);
                    }
                };
            }
            asyncTask.execute();
        }
    }

    /**
     * REST counterpart of syncDriveIdAsync, run on the main thread with metadata that was already
     * fetched. It follows the same two branches, and a failed upload leaves every preference
     * unchanged.
     */
    public void onMetadataSynced(final Metadata metadata, boolean success) {
        if (success) {
            if (pendingUpload) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        runningTasks.add(this);
                        // The preferences are written in onPreExecute on the main thread; only the
                        // recordings upload runs in the background.
                        if (metadata != null) {
                            AppPreferences.setCloudDatabaseModifiedTime(DriveSyncManagerV2.this, metadata.getModifiedDate().getTime());
                            AppPreferences.setLastSyncTime(DriveSyncManagerV2.this, System.currentTimeMillis());
                        }
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            uploadAllRecordedCalls(encryptionKey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        pendingUpload = false;
                        runningTasks.remove(this);
                    }
                }.execute();
                return;
            }
            if (metadata != null) {
                AppPreferences.setCloudDatabaseModifiedTime(this, metadata.getModifiedDate().getTime());
                AppPreferences.setLastSyncTime(this, System.currentTimeMillis());
                AppPreferences.setCloudDatabaseUploaded(this, true);
            }
        }
    }

    /**
     * Opens the file read-only, without checking the result, then reads its metadata. Returns null
     * when that read fails. Both calls block.
     */
    private static Metadata openDriveFileMetadata(DriveFile file, final GoogleApiClient driveClient){
        file.open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
        DriveResource.MetadataResult metadataResult = file.getMetadata(driveClient).await();
        if (metadataResult != null && metadataResult.getStatus().isSuccess()){
            return metadataResult.getMetadata();
        }
        return null;
    }

    /**
     * Lookup that creates the app folder in the Drive root when none is found.
     */
    private static DriveFolder getRootAppFolder(final GoogleApiClient driveClient){
        return findRootAppFolder(driveClient, true);
    }
    /**
     * Finds the fixed-title app folder in the Drive root and, when several exist, keeps the
     * earliest created and deletes the rest. The chosen folder's encoded DriveId and resource id
     * are stored. With unGoogleDriveForced and no match, a new folder is created; otherwise null
     * is returned.
     */
    private static DriveFolder findRootAppFolder(final GoogleApiClient driveClient, boolean unGoogleDriveForced){
        // Asks Drive to sync first so the query sees folders created by other devices.
        Drive.DriveApi.requestSync(driveClient).await();
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                        Filters.eq(SearchableField.TITLE, "Robot Note Call Recorder"),
                        Filters.eq(SearchableField.TRASHED, false),
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder"))
                ).build();
        DriveApi.MetadataBufferResult result = Drive.DriveApi.
                getRootFolder(driveClient).queryChildren(driveClient, query).await();
        if (result == null || !result.getStatus().isSuccess())
            return null;

        MetadataBuffer metadataBuffer = result.getMetadataBuffer();
        if (metadataBuffer == null)
            return null;

        DriveFolder driveFolder = null;
        for(Metadata metadata : metadataBuffer){
            if (!metadata.isFolder() || metadata.isTrashed())
                continue;
            DriveFolder temp = metadata.getDriveId().asDriveFolder();
            // Compares the folder kept so far with the next match. If either metadata read fails,
            // the candidate is skipped and the kept folder stays.
            if (driveFolder != null){
                DriveResource.MetadataResult metadataResult =
                        driveFolder.getMetadata(driveClient).await();
                if (metadataResult == null || !metadataResult.getStatus().isSuccess())
                    continue;
                DriveResource.MetadataResult o = temp.getMetadata(driveClient).await();
                if (o == null || !o.getStatus().isSuccess())
                    continue;

                long newerFolderCreatedTime = metadataResult.getMetadata().getCreatedDate().getTime();
                long olderFolderCreatedTime = o.getMetadata().getCreatedDate().getTime();

                // The later-created folder is deleted. For example, kept folder created at 500 and
                // candidate at 300 deletes the kept one and the candidate takes its place; a later
                // candidate is skipped.
                if (newerFolderCreatedTime > olderFolderCreatedTime){
                    driveFolder.delete(driveClient).await();
                    Logger.debug(TAG, "getRootAppFolder, deleted new Root Folder");
                }else{
                    continue;
                }
            }
            driveFolder = temp;
        }
        if (driveFolder != null){
            String driveIdEncoded = driveFolder.getDriveId().encodeToString();
            // Stored in both forms because the API query paths decode the DriveId string, while
            // the REST uploader needs the resource id.
            AppPreferences.setRootFolderDriveId(CallRecorderApp.getAppContext(), driveIdEncoded);
            AppPreferences.setRootFolderResourceId(CallRecorderApp.getAppContext(), driveFolder.getDriveId().getResourceId());
            Logger.debug(TAG, "getRootAppFolder, created folder id=" + driveIdEncoded
                    + ", resource Id="
                    + driveFolder.getDriveId().getResourceId() +
                    ", toString=" + driveFolder.getDriveId().toString());
            return driveFolder;
        }

        if (unGoogleDriveForced){
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle("Robot Note Call Recorder").build();
            DriveFolder.DriveFolderResult driveFolderResult =
                    Drive.DriveApi.getRootFolder(driveClient).createFolder(driveClient, changeSet).await();
            if (driveFolderResult == null || !driveFolderResult.getStatus().isSuccess())
                return null;
            driveFolder = driveFolderResult.getDriveFolder();
            String driveIdEncoded = driveFolder.getDriveId().encodeToString();
            AppPreferences.setRootFolderDriveId(CallRecorderApp.getAppContext(), driveIdEncoded);
            AppPreferences.setRootFolderResourceId(CallRecorderApp.getAppContext(), driveFolder.getDriveId().getResourceId());
            Logger.debug(TAG, "getRootAppFolder, created folder id=" + driveIdEncoded
                    + ", resource Id="
                    + driveFolder.getDriveId().getResourceId() +
                    ", toString=" + driveFolder.getDriveId().toString());
            return driveFolder;
        }
        return null;
    }

    /**
     * Re-encrypts the key file under a new password and uploads it, first copying the current file
     * to "_old" as a backup. If the upload starts, the result comes later through
     * finishDatabaseSync in password-change mode. Immediate failures broadcast command 4: 1 for a
     * wrong old password, 3 otherwise.
     */
    public void changePassword(final String oldKeyCode, final String newKeyCode){
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                runningTasks.add(this);
            }

            @Override
            protected Integer doInBackground(Void... voids) {
                Integer result = null;
                File oldDatabaseFile = new File(BackupFiles.KEY_FILE_PATH.concat("_old"));
                try {
                    // The backup must exist before the key is rewritten, because
                    // finishDatabaseSync restores from it when the upload fails.
                    FileUtils.copyFile(new File(BackupFiles.KEY_FILE_PATH), oldDatabaseFile);
                    String oldKeyHashed = BackupFiles.readKeycode(DriveSyncManagerV2.this, oldKeyCode, 2);
                    String newKeyHashed = BackupFiles.reencryptKeycode(DriveSyncManagerV2.this, oldKeyHashed, newKeyCode, 2);
                    if (newKeyHashed != null && newKeyHashed.length() > 0) {
                        // Set before the upload so the finishing call, posted by the REST path or
                        // reached through onCompletion, takes the password-change branch.
                        passwordChanged = true;
                        uploadFile(new File(BackupFiles.KEY_FILE_PATH));
                    } else {
                        result = 3;
                        // Re-encryption gave no key, so the backup is restored at once and error 3
                        // reported.
                        FileUtils.copyFile(oldDatabaseFile, new File(BackupFiles.KEY_FILE_PATH));
                        oldDatabaseFile.delete();
                    }
                } catch (WrongPasswordException e) {
                    e.printStackTrace();
                    result = 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = 3;
                }
                // A null result means the upload was started, so no broadcast is sent here.
                return result;
            }

            @Override
            protected void onPostExecute(Integer errorCode) {
                super.onPostExecute(errorCode);
                runningTasks.remove(this);
                if (errorCode != null){
                    broadcastErrorCode(errorCode);
                }
            }
        }.execute();
    }
    /**
     * Connects the Drive client when the account is linked and the network is up, derives the
     * encryption key the first time, then runs or queues the intent's command. Command 5 stops the
     * service instead. START_REDELIVER_INTENT asks the system to deliver the intent again if the
     * process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (driveClient == null){
            if (AppPreferences.isGoogleDriveLinked(getApplicationContext())){
                if (LicenseHelper.isNetworkAvailable(getApplicationContext())){
                    driveClient = new GoogleApiClient.Builder(this)
                            .addApi(Drive.API)
                            .addScope(Drive.SCOPE_FILE)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
                    driveClient.connect();
                }
            }
        }else{
            if (!driveClient.isConnected()) {
                if (AppPreferences.isGoogleDriveLinked(getApplicationContext())){
                    if (LicenseHelper.isNetworkAvailable(getApplicationContext())) {
                        driveClient.connect();
                    }
                }
            }
        }
        if (encryptionKey == null || encryptionKey.length() < 1){
            String encrypted_key = AppPreferences.getPassword(this);
            if (encrypted_key != null && encrypted_key.length() > 0){
                // Derived once per service instance. A password changed later is not picked up
                // until the key field is empty again.
                encryptionKey = KeyHasher.hash(encrypted_key.getBytes());
            }
        }
        if (intent.getIntExtra("command", 0) == 5){
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        if (driveClient != null && driveClient.isConnected()){
            runCommand(intent);
        }else{
            // Queued until onConnected. If connecting fails the service stops itself, and the
            // queued intents are not run.
            pendingCommands.add(intent);
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Dispatches the intent's command: 1 syncs the cloud database, 2 deletes a recording, 3
     * unlocks with a password, 4 changes the password. Other values are ignored.
     */
    public void runCommand(Intent intent){
        int command = intent.getIntExtra("command", 0);
        Logger.debug(TAG, "runCommand, command=" + command);
        switch (command) {
            case 1:
                syncCloudDatabase();
                break;
            case 2:
                deleteCloudRecordAsync(intent.getStringExtra("fileName"),
                        intent.getLongExtra("recordId", 0));
                break;
            case 3:
                // Stored in the field before the unlock task starts, because the task reads the
                // password from there.
                password = intent.getStringExtra("password");
                unlockLocalDatabase();
                break;
            case 4: {
                String oldKeyCode = intent.getStringExtra("password");
                String newKeyCode = intent.getStringExtra("newPassword");
                changePassword(oldKeyCode, newKeyCode);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles completion of Drive API uploads. The first tracking tag is the local path: it is
     * removed from uploadingPaths, then routed by suffix to the key-file, database or recording
     * handlers. A failed status retries through the REST uploader; other statuses go to the
     * matching handler. The event is dismissed in every case.
     */
    @Override
    public void onCompletion(CompletionEvent completionEvent) {
        super.onCompletion(completionEvent);
        Logger.debug(TAG, "Action completed with status: " + completionEvent.getStatus());
        try{
            DriveId driveId = completionEvent.getDriveId();
            List<String> tags = completionEvent.getTrackingTags();
            if (tags != null && tags.size() > 0){
                // Removed before routing, so onRecordedCallUploaded sees an empty set once the
                // last outstanding upload finishes.
                uploadingPaths.remove(tags.get(0));
                if (tags.get(0).endsWith(BackupFiles.KEY_FILE_NAME)){
                    if (completionEvent.getStatus() == CompletionEvent.STATUS_FAILURE){
                        uploadEncryptedDatabase();
                    }else{
                        // Any status other than success, such as a conflict, reaches the key
                        // handler as a failure.
                        handleDriveId(driveId, completionEvent.getStatus() ==
                                CompletionEvent.STATUS_SUCCESS ? true : false);
                    }
                }else if (tags.get(0).endsWith(BackupFiles.ENCRYPTED_DATABASE_NAME) ||
                        tags.get(0).endsWith("record_calls.db")){
                    if (completionEvent.getStatus() == CompletionEvent.STATUS_FAILURE){
                        uploadDatabaseFile();
                    }else{
                        syncDriveIdAsync(driveId, completionEvent.getStatus() ==
                                CompletionEvent.STATUS_SUCCESS ? true : false);
                    }
                }else{
                    if (completionEvent.getStatus() == CompletionEvent.STATUS_SUCCESS){
                        // With a key the uploaded file carried the "encrypted_" prefix, which is
                        // stripped to match the row's file name.
                        String filename = hasEncryptionKey() ?
                                new File(tags.get(0)).getName().substring("encrypted_".length()) :
                                new File(tags.get(0)).getName();
                        database.markFileStatus(filename, "uploaded");
                        database.updateFileStatus(filename, "uploaded");
                    }else{
                        failedUploadPaths.add(tags.get(0));
                    }
                    if (completionEvent.getStatus() == CompletionEvent.STATUS_FAILURE){
                        uploadRecordCallAsync(tags.get(0));
                    }else{
                        onRecordedCallUploaded(tags.get(0), driveId, completionEvent.getStatus() ==
                                CompletionEvent.STATUS_SUCCESS ? true : false);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Dismissed even when handling threw, so the event does not stay pending.
        completionEvent.dismiss();
    }

    /**
     * Runs the commands queued before the connection in arrival order, then clears the queue so
     * none run twice.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Logger.debug(TAG, "onConnected");
        for (Intent pendingCommand : pendingCommands){
            runCommand(pendingCommand);
        }
        pendingCommands.clear();
    }

    /**
     * Stops the service when the client cannot connect. Commands still queued are not run.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.debug(TAG, "onConnectionFailed");
        stopSelf();
    }

    /**
     * Stops the service when the connection is suspended, so blocking calls do not wait on a
     * suspended client.
     */
    @Override
    public void onConnectionSuspended(int i) {
        Logger.debug(TAG, "onConnectionSuspended, i=" + i);
        stopSelf();
    }

    /**
     * Receives changes for files subscribed after uploads and only logs which kind of change
     * happened.
     */
    @Override
    public void onChange(ChangeEvent changeEvent) {
        super.onChange(changeEvent);
        DriveId driveId = changeEvent.getDriveId();
        Logger.info(TAG, "onChange; driveId=" + driveId.encodeToString() + " resourceId="
                + driveId.getResourceId());
        if (changeEvent.hasContentChanged()){

            Logger.info(TAG, "contentChanged");
        }else if (changeEvent.hasMetadataChanged()){

            Logger.info(TAG, "metadataChanged");
        }else if (changeEvent.hasBeenDeleted()){

            Logger.info(TAG, "beenDeleted");
        }
    }
}
