package com.zensalin.callrecorder.utils;

import android.content.Context;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.network.model.License;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The licence the activation server granted this device, kept in the "licensePref" preferences.
 */
public class LicenseUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The level read last, kept until a licence is saved or resetCachedLevel is called. */
    private static Integer cachedLevel;

    /**
     * The stored licence's level, or 0 when none is stored, it is not activated or it was granted
     * to another device.
     */
    public static int getLicenseLevel(Context context) {
        if (cachedLevel == null) {
            cachedLevel = readLicenseLevel(context);
        }
        return cachedLevel;
    }

    public static void resetCachedLevel() {
        cachedLevel = null;
    }

    private static int readLicenseLevel(Context context) {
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
        cachedLevel = null;
        return context.getSharedPreferences("licensePref", Context.MODE_PRIVATE).edit()
                .putString("license", licenseJson).commit();
    }

    /**
     * The licence that a verified store purchase gives this device: level 1 with the pro product,
     * none without it.
     */
    public static void createLicense(Context context, boolean pro) {
        try {
            saveKey(context, new JSONObject().put("productKey", "purchase")
                    .put("deviceId", String.valueOf(DeviceUtils.getDeviceId(context)))
                    .put("isActivated", pro ? 1 : 0).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sha256Hex(String text) {
        try {
            return HexUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The signature of a password that the backup is keyed with: the SHA-256 of the package name
     * and the password, as hex, the same that AdminFragment keeps for the admin password.
     */
    public static String hmacSignature(String password) {
        return sha256Hex(CallRecorderApp.getAppContext().getPackageName().concat(password));
    }
}
