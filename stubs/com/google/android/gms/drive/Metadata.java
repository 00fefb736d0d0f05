// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    private final Date createdDate;
    private final Date modifiedDate;
    private final long fileSize;
    private final boolean trashed;
    final String parent;
    final boolean subscribed;

    Metadata(DriveId driveId, String title, String mimeType, Date createdDate, Date modifiedDate, long fileSize,
             boolean trashed, String parent, boolean subscribed) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.fileSize = fileSize;
        this.trashed = trashed;
        this.parent = parent;
        this.subscribed = subscribed;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public boolean isFolder() {
        return DriveStore.FOLDER_TYPE.equals(mimeType);
    }
}
