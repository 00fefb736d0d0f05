// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive.events;

import com.google.android.gms.drive.DriveId;

import java.util.List;

public class CompletionEvent {
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = 1;
    private final DriveId driveId;
    private final List<String> trackingTags;
    private final int status;

    public CompletionEvent(DriveId driveId, List<String> trackingTags, int status) {
        this.driveId = driveId;
        this.trackingTags = trackingTags;
        this.status = status;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public List<String> getTrackingTags() {
        return trackingTags;
    }

    public int getStatus() {
        return status;
    }

    /** Nothing is queued again, so handling the event needs no answer. */
    public void dismiss() {
    }
}
