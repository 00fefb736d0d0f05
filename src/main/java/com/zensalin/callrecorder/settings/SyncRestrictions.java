/*
 * Reads only the Drive sign-in state, so the answer changes as soon as the account signs in or
 * out.
 */
package com.zensalin.callrecorder.settings;

import android.content.Context;

import com.zensalin.callrecorder.cloud.drive.DriveHelper;

/**
 * Whether the Drive sync service may run.
 */
public class SyncRestrictions {

    /** Sync is off while no Drive account is signed in; nothing else in the app restricts it. */
    public static boolean isSyncDisabled(Context context) {
        return !DriveHelper.isSignedIn(context);
    }
}
