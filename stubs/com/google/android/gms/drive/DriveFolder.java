// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;
import java.util.List;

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
        DriveStore drive = DriveStore.of(client);
        List<Metadata> children = drive == null ? null : drive.children(getDriveId().getResourceId(), query);
        return DriveResult.of(children == null ? null : new MetadataBuffer(children));
    }

    /** Makes a file in this folder from new contents, named by the change set. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents, ExecutionOptions options) {
        DriveStore drive = DriveStore.of(client);
        try {
            // Null contents fail here, while Play services makes an empty file when the contents
            // are null.
            if (drive != null && contents != null && contents.getDriveId() == null) {
                DriveId created = drive.create(getDriveId().getResourceId(), changeSet.title, changeSet.mimeType,
                        contents.data);
                DriveStore.completed(options, created, true);
                return DriveResult.of(created.asDriveFile());
            }
        } catch (IOException e) {
            // reported below
        }
        return DriveResult.of(null);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveStore drive = DriveStore.of(client);
        try {
            return DriveResult.of(drive == null ? null : drive.create(getDriveId().getResourceId(),
                    changeSet.title, DriveStore.FOLDER_TYPE, null).asDriveFolder());
        } catch (IOException e) {
            return DriveResult.of(null);
        }
    }
}
