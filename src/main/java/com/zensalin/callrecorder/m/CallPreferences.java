/*
 * Fetches the context's default shared preferences when constructed but stores nothing, so the
 * object holds no state.
 */
package com.zensalin.callrecorder.m;

import android.content.Context;
import android.preference.PreferenceManager;

public class CallPreferences {
    public CallPreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context);
    }
}
