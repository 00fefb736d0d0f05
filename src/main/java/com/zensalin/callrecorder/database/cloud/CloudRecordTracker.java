package com.zensalin.callrecorder.database.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the recordings that were looked for on Drive and not found, so the cloud database
 * sync stops asking for them.
 */
public class CloudRecordTracker {
    private final SharedPreferences prefs;

    public CloudRecordTracker(Context context) {
        prefs = context.getSharedPreferences("cloudMissingRecords", Context.MODE_PRIVATE);
    }

    public boolean isMarkedMissing(String fileName) {
        return prefs.getBoolean(fileName, false);
    }

    public void markMissing(String fileName) {
        prefs.edit().putBoolean(fileName, true).apply();
    }
}
