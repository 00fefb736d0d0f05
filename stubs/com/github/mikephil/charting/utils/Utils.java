// Stand-in for MPAndroidChart 3.0 (a chart renderer, not served by Maven Central): only what the app calls.
package com.github.mikephil.charting.utils;

import android.content.Context;

public class Utils {
    private static float density = 1f;

    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    static float dp(float value) {
        return value * density;
    }
}
