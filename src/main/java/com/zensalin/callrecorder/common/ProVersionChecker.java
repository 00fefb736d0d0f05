/*
 * Answers app-wide feature checks through static methods that read from the application context
 * each time, with nothing cached. The checks are the license level from LicenseUtils, whether the
 * manifest requests the outgoing-call permission, and the date test behind the pro notice.
 */
package com.zensalin.callrecorder.common;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.utils.DateUtils;
import com.zensalin.callrecorder.utils.LicenseUtils;

public class ProVersionChecker {

	public static int getVersionCode() {
		return LicenseUtils.getLicenseLevel(CallRecorderApp.getAppContext());
	}

	public static boolean hasCallPermission() {

		try {
			PackageInfo packageInfo = CallRecorderApp.getAppContext()
					.getPackageManager()
					.getPackageInfo(CallRecorderApp.getAppContext().getPackageName(),
							PackageManager.GET_PERMISSIONS);

			if (packageInfo != null) {
				String[] permStrings = packageInfo.requestedPermissions;
				if (permStrings != null && permStrings.length > 0) {
					for (String string : permStrings) {
						// Compares case-insensitively against the permissions the app requests,
						// not the ones granted, so a listed permission returns true even if the
						// user denied it.
						if (Manifest.permission.PROCESS_OUTGOING_CALLS.equalsIgnoreCase(string)) {
							return true;
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	public static boolean isAppReady() {
		// The null test comes first, so the license lookup is skipped before the app context
		// exists. A level of 0 or below means not ready.
		return CallRecorderApp.getAppContext() != null
				&& LicenseUtils.getLicenseLevel(CallRecorderApp.getAppContext()) > 0;
	}

	/**
	 * The pro notice shows once the launch date has passed.
	 */
	public static boolean shouldShowProNotice() {
		return DateUtils.isExpired();
	}
}
