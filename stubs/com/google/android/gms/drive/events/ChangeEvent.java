// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

public class ChangeEvent {
    public static final int CONTENT_CHANGED = 1;
    public static final int METADATA_CHANGED = 2;
    public static final int DELETED = 4;
    private final DriveId driveId;
    private final int changes;

    public ChangeEvent(DriveId driveId, int changes) {
        this.driveId = driveId;
        this.changes = changes;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public boolean hasContentChanged() {
        return (changes & CONTENT_CHANGED) != 0;
    }

    public boolean hasMetadataChanged() {
        return (changes & METADATA_CHANGED) != 0;
    }

    public boolean hasBeenDeleted() {
        return (changes & DELETED) != 0;
    }
}
