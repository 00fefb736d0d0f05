// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Folders, files, their metadata and contents are kept in a local folder, one per signed-in
// account, queries are answered on them, and completion and change events go to the app's running
// DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        LocalDrive drive = LocalDrive.of(client);
        return DriveResult.of(drive == null ? null : drive.metadata(driveId.getResourceId()));
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        LocalDrive drive = LocalDrive.of(client);
        return DriveResult.status(drive != null && drive.delete(driveId.getResourceId()));
    }

    /** Later changes to this resource reach the app's DriveEventService as change events. */
    public PendingResult<Status> addChangeSubscription(GoogleApiClient client) {
        LocalDrive drive = LocalDrive.of(client);
        try {
            if (drive != null && drive.metadata(driveId.getResourceId()) != null) {
                drive.subscribe(driveId.getResourceId());
                return DriveResult.status(true);
            }
        } catch (IOException e) {
            // reported below
        }
        return DriveResult.status(false);
    }
}
