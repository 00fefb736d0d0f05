/*
 * Static accessors over three stores. The private driveSync preferences hold the sync's own Drive
 * ids, time and flags. The adminPref preferences hold the password signature. DriveHelper provides
 * the account and the last-sync time. Nothing is cached, so every call reads or writes the store
 * afresh. Setters use apply, so the new value is visible in memory at once while the disk write
 * happens later.
 */
package com.zensalin.callrecorder.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zensalin.callrecorder.cloud.drive.DriveHelper;

/**
 * Settings of the Drive sync service (DriveSyncManagerV2 and SyncService). The account, the
 * password and the last sync are the ones the app already keeps: the Drive account that MainActivity
 * signs in through DriveHelper, and the admin password's signature that the database backup is
 * encrypted with. The Drive ids and times of the sync are kept here.
 */
public class AppPreferences {

    /**
     * Every sync-specific key lives in this one file. The sync never writes the password's file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("driveSync", Context.MODE_PRIVATE);
    }

    /** The admin password's signature, which the cloud backup is encrypted with; null when none is set. */
    public static String getPassword(Context context) {
        // This is read from a different preferences file than the sync keys. It is null when that
        // key was never written.
        return context.getSharedPreferences("adminPref", Context.MODE_PRIVATE).getString("adminPasswordHash", null);
    }

    public static boolean isEncryptionEnabled(Context context) {
        // A null signature and an empty signature both count as encryption off.
        return !TextUtils.isEmpty(getPassword(context));
    }

    /** {display name, mail, photo URL} of the signed-in Drive account. */
    public static String[] getGoogleAccount(Context context) {
        return DriveHelper.getAccountInfo(context);
    }

    /** Signing in to Drive from the app links the account and turns the Drive backup on. */
    public static boolean isGoogleDriveLinked(Context context) {
        return DriveHelper.isSignedIn(context);
    }

    /**
     * No separate switch is stored, so enabled always means the same as signed in.
     */
    public static boolean isGoogleDriveEnabled(Context context) {
        return isGoogleDriveLinked(context);
    }

    /** The app has no Dropbox sign-in, so Dropbox is never on. */
    public static boolean isDropboxEnabled(Context context) {
        return false;
    }

    public static String[] getDropboxAccount(Context context) {
        // This is always a two-element array of nulls, so callers can index it without first
        // checking the array for null.
        return new String[]{null, null};
    }

    /** The sync time that the cloud screen shows as the last sync. */
    public static void setLastSyncTime(Context context, long time) {
        // The time is stored by DriveHelper, not in the driveSync file.
        DriveHelper.setLastCloudSync(context, time);
    }

    public static String getRootFolderDriveId(Context context) {
        // Null until the setter runs. Because putString with a null value removes the key, passing
        // null clears it again. The same holds for the other id getters below.
        return prefs(context).getString("rootFolderDriveId", null);
    }

    public static void setRootFolderDriveId(Context context, String driveId) {
        prefs(context).edit().putString("rootFolderDriveId", driveId).apply();
    }

    public static String getRootFolderResourceId(Context context) {
        return prefs(context).getString("rootFolderResourceId", null);
    }

    public static void setRootFolderResourceId(Context context, String resourceId) {
        prefs(context).edit().putString("rootFolderResourceId", resourceId).apply();
    }

    public static String getKeyFileResourceId(Context context) {
        return prefs(context).getString("keyFileResourceId", null);
    }

    public static void setKeyFileResourceId(Context context, String resourceId) {
        prefs(context).edit().putString("keyFileResourceId", resourceId).apply();
    }

    public static String getDatabaseResourceId(Context context) {
        return prefs(context).getString("databaseResourceId", null);
    }

    public static void setDatabaseResourceId(Context context, String resourceId) {
        prefs(context).edit().putString("databaseResourceId", resourceId).apply();
    }

    public static long getCloudDatabaseModifiedTime(Context context) {
        // Returns 0 until the setter has run once.
        return prefs(context).getLong("cloudDatabaseModifiedTime", 0);
    }

    public static void setCloudDatabaseModifiedTime(Context context, long time) {
        prefs(context).edit().putLong("cloudDatabaseModifiedTime", time).apply();
    }

    public static boolean isLocalDatabaseSynced(Context context) {
        // Defaults to false, so a fresh install counts as not synced until the flag is set.
        return prefs(context).getBoolean("localDatabaseSynced", false);
    }

    public static void setLocalDatabaseSynced(Context context, boolean synced) {
        prefs(context).edit().putBoolean("localDatabaseSynced", synced).apply();
    }

    public static boolean isCloudDatabaseUploaded(Context context) {
        // Defaults to false, so nothing counts as uploaded until the flag is set.
        return prefs(context).getBoolean("cloudDatabaseUploaded", false);
    }

    public static void setCloudDatabaseUploaded(Context context, boolean uploaded) {
        prefs(context).edit().putBoolean("cloudDatabaseUploaded", uploaded).apply();
    }
}
