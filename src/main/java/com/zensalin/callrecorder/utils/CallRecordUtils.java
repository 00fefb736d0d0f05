package com.zensalin.callrecorder.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the call records and the app's own bookkeeping.
 */
public class CallRecordUtils {

    /**
     * The times the app was started, newest first. Never null, and the caller may change it.
     */
    public static List<Long> readAppStartTimes(Context context) {
        List<Long> times = new ArrayList<>();
        String stored = context.getSharedPreferences("adminPref", Context.MODE_PRIVATE)
                .getString("appStartTimes", "");
        for (String time : stored.split(",")) {
            if (time.length() > 0) {
                times.add(Long.parseLong(time));
            }
        }
        return times;
    }

    public static void writeAppStartTimes(Context context, List<Long> startTimes) {
        context.getSharedPreferences("adminPref", Context.MODE_PRIVATE).edit()
                .putString("appStartTimes", TextUtils.join(",", startTimes)).apply();
    }
}
