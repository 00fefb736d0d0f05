// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/** One result type for every Drive call: only the part that the call fills is set. */
class DriveResult implements DriveApi.DriveIdResult, DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveResource.MetadataResult, DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult {
    static final Status FAILED = new Status(8, "Drive stand-in: not found or not connected");
    private final Status status;
    private final Object value;

    private DriveResult(Status status, Object value) {
        this.status = status;
        this.value = value;
    }

    /** A successful result holding the value, or a failed one when the value is null. */
    static <R extends Result> PendingResult<R> of(Object value) {
        @SuppressWarnings("unchecked")
        R result = (R) new DriveResult(value == null ? FAILED : Status.SUCCESS, value);
        return new PendingResult<>(result);
    }

    static PendingResult<Status> status(boolean success) {
        return new PendingResult<>(success ? Status.SUCCESS : FAILED);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DriveId getDriveId() {
        return (DriveId) value;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return (MetadataBuffer) value;
    }

    @Override
    public Metadata getMetadata() {
        return (Metadata) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) value;
    }
}
