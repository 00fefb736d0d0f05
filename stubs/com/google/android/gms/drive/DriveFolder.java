// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

public class DriveFolder extends DriveResource {

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        LocalDrive drive = LocalDrive.of(client);
        return DriveResult.of(drive == null ? null
                : new MetadataBuffer(drive.children(getDriveId().getResourceId(), query)));
    }

    /** Makes a file in this folder from new contents, named by the change set. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents, ExecutionOptions options) {
        LocalDrive drive = LocalDrive.of(client);
        try {
            if (drive != null && contents != null && contents.getDriveId() == null) {
                DriveId created = drive.create(getDriveId().getResourceId(), changeSet.title, changeSet.mimeType,
                        contents.data);
                LocalDrive.completed(options, created, true);
                return DriveResult.of(created.asDriveFile());
            }
        } catch (IOException e) {
            // reported below
        }
        return DriveResult.of(null);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        LocalDrive drive = LocalDrive.of(client);
        try {
            return DriveResult.of(drive == null ? null : drive.create(getDriveId().getResourceId(),
                    changeSet.title, LocalDrive.FOLDER_TYPE, null).asDriveFolder());
        } catch (IOException e) {
            return DriveResult.of(null);
        }
    }
}
