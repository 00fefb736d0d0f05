/*
 * Chooses the folder that holds call recordings, and getRecordedCallsPath appends recordedCalls to
 * it. Below Android Q this is the external storage root plus a fixed subfolder. From Q on, the
 * legacy folder is kept only if its recordedCalls directory has entries; otherwise the
 * app-specific external files directory is used, with a package-named path as the last fallback.
 */
package com.zensalin.callrecorder.common;

import android.os.Build;
import android.os.Environment;

import com.zensalin.callrecorder.CallRecorderApp;

import java.io.File;

public class RecordingStorage {

	public static String getRecordedCallsPath() {
		String location = getBaseDirectory();

		return location.concat("/").concat("recordedCalls");
	}

	public static String getBaseDirectory() {
		String path;
		String subFolder = "/Android/data/NoteCallRecorder";

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			// Keep using the legacy folder if it already holds recordings
			try {
				String availablePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						.concat(subFolder);

				File directory = new File(availablePath);
				File recordedCallsDir = new File(directory, "recordedCalls");

				File[] list = recordedCallsDir.listFiles();
				// listFiles gives null for a missing or unreadable directory, so both null and
				// empty fall through to the app directory.
				if (list != null && list.length > 0) {
					return availablePath;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			File appFile = CallRecorderApp.getInstance()
					.getExternalFilesDir(null);
			if (appFile != null) {
				return appFile.getAbsolutePath();
			}

			// Reached only when getExternalFilesDir returns null, giving the root followed by
			// /Android/data/ and the package name.
			path = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			subFolder = "/Android/data/".concat(CallRecorderApp.getInstance()
					.getPackageName());
		}

		return path.concat(subFolder);
	}

	public static String getStorageRecordedCallsPath() {
		return getRecordedCallsPath();
	}
}
