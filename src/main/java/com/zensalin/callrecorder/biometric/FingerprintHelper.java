/*
 * Static helpers that check fingerprint hardware and enrolment through FingerprintManagerCompat,
 * and open a settings screen where the user can enrol.
 */
package com.zensalin.callrecorder.biometric;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

@SuppressLint("MissingPermission")
public class FingerprintHelper {
    public static boolean isHardwareDetected(Context context) {
        return androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    public static boolean hasEnrolledFingerprints(Context context) {
        return androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    public static boolean openFingerprintSettings(Activity activity, int requestCode) {
        Intent intent;
        // From API 28 the enrolment screen is opened directly; older releases fall back to the
        // general security settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
        } else {
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // If the chosen screen can't start, the main settings screen is tried without a
            // request code, so no result comes back for it. The method returns false only when
            // both launches throw.
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                return true;
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }
}
