// Stand-in for the Google Drive Android API (Play services; gone and not served): only what the app
// calls. Like Play services, it works on the signed-in account's Drive through the Drive REST API
// (the Drive stand-in server, with the sign-in stand-in's token); queries are answered on the files
// listed there, and completion and change events go to the app's running DriveEventService.
package com.google.android.gms.drive;

public class DriveId {
    private static final String PREFIX = "DriveId:";
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX) || encoded.length() == PREFIX.length()) {
            throw new IllegalArgumentException("Not an encoded DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DriveId && resourceId.equals(((DriveId) other).resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }
}
