// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;
import java.io.IOException;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /** Read-only contents read a downloaded copy; write-only contents start empty and replace it on commit. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        DriveStore drive = DriveStore.of(client);
        String resourceId = getDriveId().getResourceId();
        Metadata metadata = drive == null ? null : drive.metadata(resourceId);
        if (metadata == null || metadata.isFolder()) {
            return DriveResult.of(null);
        }
        if (listener != null) {
            // Progress is reported once, with the full size, before the download, while Play
            // services reports it as the bytes arrive.
            listener.onProgress(metadata.getFileSize(), metadata.getFileSize());
        }
        try {
            File data = mode == MODE_READ_ONLY ? drive.contents(resourceId) : drive.newTempFile();
            return DriveResult.of(data == null ? null : new DriveContents(getDriveId(), data, mode == MODE_READ_ONLY));
        } catch (IOException e) {
            return DriveResult.of(null);
        }
    }
}
