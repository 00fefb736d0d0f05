package com.zensalin.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Notes the packages installed while the app runs (the package being installed, and those done).
 * MainActivity clears them on a fresh start.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    public static String installingPackage;
    public static final Set<String> installedPackages = new HashSet<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() != null) {
            String packageName = intent.getData().getSchemeSpecificPart();
            installedPackages.add(packageName);
            if (packageName.equals(installingPackage)) {
                installingPackage = null;
            }
        }
    }
}
