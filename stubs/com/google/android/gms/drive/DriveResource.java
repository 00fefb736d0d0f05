// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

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
        DriveStore drive = DriveStore.of(client);
        return DriveResult.of(drive == null ? null : drive.metadata(driveId.getResourceId()));
    }

    public PendingResult<Status> delete(GoogleApiClient client) {
        DriveStore drive = DriveStore.of(client);
        return DriveResult.status(drive != null && drive.delete(driveId.getResourceId()));
    }

    /** Later changes to this resource reach the app's DriveEventService as change events. */
    public PendingResult<Status> addChangeSubscription(GoogleApiClient client) {
        DriveStore drive = DriveStore.of(client);
        boolean found = drive != null && drive.metadata(driveId.getResourceId()) != null;
        if (found) {
            drive.subscribe(driveId.getResourceId());
        }
        return DriveResult.status(found);
    }
}
