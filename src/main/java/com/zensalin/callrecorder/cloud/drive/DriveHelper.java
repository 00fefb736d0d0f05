package com.zensalin.callrecorder.cloud.drive;

/**
 * Google Drive backup of the recordings and the call database.
 */
public class DriveHelper {
    /**
     * The file name of the call database copy that is kept in the cloud.
     */
    public static final String DATABASE_FILE_NAME = "cloud_database.db";
}
