/*
 * Background service that, when started, either hands a sync request to the Drive sync service or
 * runs a local backup, depending on whether Drive backup is enabled. The Drive path starts only
 * when the network is available and a password or encryption is set, while the other path calls
 * BackupFiles.startBackup and stops the service from either of its callbacks.
 */
package com.zensalin.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.drive.DriveSyncManagerV2;
import com.zensalin.callrecorder.backup.BackupFiles;
import com.zensalin.callrecorder.settings.AppPreferences;
import com.zensalin.callrecorder.model.RecordedCall;
import com.zensalin.callrecorder.utils.LicenseHelper;

import java.util.List;

public class SyncService extends Service {

    private static final String LOG_TAG = "SyncService";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses any bind request.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(LOG_TAG, "onStartCommand");
        if (DriveSyncManagerV2.isGoogleDriveBackupEnabled()) {
            if (LicenseHelper.isNetworkAvailable(this)) {
                String password = AppPreferences.getPassword(this);
                // Because && binds tighter than ||, this passes when a non-empty password is
                // stored, or when encryption is enabled whatever the password is.
                if ((password != null) && (password.length() > 0) || AppPreferences.isEncryptionEnabled(SyncService.this)) {
                    Intent syncIntent = new Intent(this, DriveSyncManagerV2.class);
                    syncIntent.putExtra("command", 1);
                    startService(syncIntent);
                }
            }
        } else if (BackupFiles.isRunning()) {
            try {
                BackupFiles.startBackup(new BackupFiles.BackupCallback() {
                    @Override
                    public void onBackupFinished(List<RecordedCall> listBackUpCall) {
                        stopSelf();
                    }

                    @Override
                    public void onBackupFailed() {
                        stopSelf();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // If the process is killed, Android restarts the service and redelivers this same intent,
        // so every check above runs again.
        return Service.START_REDELIVER_INTENT;
    }

}
