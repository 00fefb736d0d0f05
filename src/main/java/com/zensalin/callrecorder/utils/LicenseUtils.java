package com.zensalin.callrecorder.utils;

import android.content.Context;

import com.zensalin.callrecorder.network.model.License;

/**
 * The licence the activation server granted this device, kept in the "licensePref" preferences.
 */
public class LicenseUtils {

    /**
     * The stored licence's level, or 0 when none is stored, it is not activated or it was granted
     * to another device.
     */
    public static int getLicenseLevel(Context context) {
        String json = context.getSharedPreferences("licensePref", Context.MODE_PRIVATE).getString("license", null);
        License license = License.fromJson(json);
        if (license == null || !license.getDeviceId().equals(DeviceUtils.getDeviceId(context))) {
            return 0;
        }
        return Math.max(license.getIsActivated(), 0);
    }

    /**
     * Keeps the licence JSON that the server sent; false when it is not a licence.
     */
    public static boolean saveKey(Context context, String licenseJson) {
        if (License.fromJson(licenseJson) == null) {
            return false;
        }
        return context.getSharedPreferences("licensePref", Context.MODE_PRIVATE).edit()
                .putString("license", licenseJson).commit();
    }
}
