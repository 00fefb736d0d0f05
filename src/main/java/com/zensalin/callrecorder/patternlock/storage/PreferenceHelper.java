package com.zensalin.callrecorder.patternlock.storage;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the pattern lock settings from the default preferences.
 */
public class PreferenceHelper {
    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }
}
