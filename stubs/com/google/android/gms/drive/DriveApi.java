// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveApi {

    public interface DriveIdResult extends Result {
        DriveId getDriveId();
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    DriveApi() {
    }

    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        DriveStore drive = DriveStore.of(client);
        return DriveResult.of(drive != null && resourceId != null && drive.metadata(resourceId) != null
                ? new DriveId(resourceId) : null);
    }

    /** Contents for a new file, written through its output stream and then given to createFile. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveStore drive = DriveStore.of(client);
        try {
            return DriveResult.of(drive == null ? null : new DriveContents(null, drive.newTempFile(), false));
        } catch (IOException e) {
            return DriveResult.of(null);
        }
    }

    /**
     * The client is ignored here, so a root folder comes back even when not connected, while Play
     * services requires a connected client.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(DriveStore.ROOT));
    }

    /** Every call asks Drive itself, so there is nothing to fetch. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        return DriveResult.status(DriveStore.of(client) != null);
    }
}
