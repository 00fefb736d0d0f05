// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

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

    /** Read-only contents read the stored file; write-only contents start empty and replace it on commit. */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        LocalDrive drive = LocalDrive.of(client);
        String resourceId = getDriveId().getResourceId();
        Metadata metadata = drive == null ? null : drive.metadata(resourceId);
        if (metadata == null || metadata.isFolder()) {
            return DriveResult.of(null);
        }
        if (listener != null) {
            listener.onProgress(metadata.getFileSize(), metadata.getFileSize());
        }
        try {
            return DriveResult.of(mode == MODE_READ_ONLY
                    ? new DriveContents(getDriveId(), drive.contents(resourceId), true)
                    : new DriveContents(getDriveId(), drive.newTempFile(), false));
        } catch (IOException e) {
            return DriveResult.of(null);
        }
    }
}
