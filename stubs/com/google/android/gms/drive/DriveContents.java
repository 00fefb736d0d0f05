// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    private final DriveId driveId;
    final File data;
    private final boolean readOnly;

    DriveContents(DriveId driveId, File data, boolean readOnly) {
        this.driveId = driveId;
        this.data = data;
        this.readOnly = readOnly;
    }

    /** The file these contents belong to; null for new contents not yet made into a file. */
    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * There is no mode check here, so write-only contents read their empty temporary file, where
     * Play services throws IllegalStateException for contents not opened for reading.
     */
    public InputStream getInputStream() {
        try {
            return new FileInputStream(data);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public OutputStream getOutputStream() {
        if (readOnly) {
            throw new IllegalStateException("The contents were opened read-only");
        }
        try {
            return new FileOutputStream(data);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores what was written as the file's new contents, renamed when the change set names it. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet, ExecutionOptions options) {
        DriveStore drive = DriveStore.of(client);
        boolean stored = false;
        if (drive != null && !readOnly && driveId != null) {
            try {
                drive.write(driveId.getResourceId(), changeSet == null ? null : changeSet.title, data);
                stored = true;
            } catch (IOException e) {
                data.delete();
            }
            DriveStore.completed(options, driveId, stored);
        }
        return DriveResult.status(stored);
    }

    public void discard(GoogleApiClient client) {
        data.delete();
    }
}
