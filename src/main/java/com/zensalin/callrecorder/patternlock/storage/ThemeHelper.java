package com.zensalin.callrecorder.patternlock.storage;

import android.app.Activity;

import com.zensalin.automaticcallrecorder.R;

/**
 * Gives the pattern screens the app's theme.
 */
public class ThemeHelper {
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
