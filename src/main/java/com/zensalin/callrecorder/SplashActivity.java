/*
 * Entry screen that requires fingerprint authentication when the device allows it: API 23 or
 * later, fingerprint hardware present and at least one fingerprint enrolled. Otherwise it moves
 * straight on. openNextScreen opens ConfirmPatternActivity when a pattern is stored and
 * MainActivity when none is, then finishes the splash. During authentication, success continues to
 * that screen, and errors and exceptions are handled as the inline comments describe.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;

import com.zensalin.callrecorder.biometric.BiometricHelper;
import com.zensalin.callrecorder.biometric.FingerprintException;
import com.zensalin.callrecorder.patternlock.ConfirmPatternActivity;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

public class SplashActivity extends Activity {

	/**
	 * Stays null below API 23; every use is guarded by the SDK or null test.
	 */
	private BiometricHelper biometricHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        int sdkVersion = Build.VERSION.SDK_INT;
		super.onCreate(savedInstanceState);
        if (sdkVersion>=Build.VERSION_CODES.M)
		    biometricHelper = new BiometricHelper(this);
		try {
			// The SDK and null tests come first, so the two fingerprint queries only run on a
			// helper that was created.
			if (sdkVersion<Build.VERSION_CODES.M || biometricHelper == null || !biometricHelper.isFingerprintAvailable() || !biometricHelper.hasEnrolledFingerprints()) {
				openNextScreen();
			}
			else {
				biometricHelper.startAuthentication(new BiometricHelper.BiometricAuthCallback() {
					@Override
					public void onHelp(int helpCode, String helpString) {

					}

					@Override
					public void onError(int errorCode, String errorString) {
						// A cancel by the user or the system closes this screen, and -2 cancels
						// authentication and continues. Any other error is ignored and authentication
						// keeps waiting.
						if (errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED ||
						errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED ||
						errorCode == -2) {
							if (errorCode == -2)
							{
								biometricHelper.cancelAuthentication();
								openNextScreen();
							}
							else
								finish();
						}
					}

					@Override
					public void onSuccess(String message) {
						openNextScreen();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
            // Only a FingerprintException with code ERROR_UNAVAILABLE continues to the next screen.
            // Any other exception finishes without opening it.
            if (sdkVersion>=Build.VERSION_CODES.M && biometricHelper != null && biometricHelper.isFingerprintAvailable() && e instanceof FingerprintException) {
                final FingerprintException fingerprintException = (FingerprintException) e;
                if (fingerprintException.getErrorCode() == BiometricHelper.ERROR_UNAVAILABLE){
					biometricHelper.cancelAuthentication();
					openNextScreen();
					return;
                }
            }
			finish();
		}
	}

	/**
	 * A stored pattern takes precedence over going straight to MainActivity; finishing removes the
	 * splash from the back stack.
	 */
	private void openNextScreen() {
		Intent intent = null;
		if (PatternStorage.hasPattern(this)) {
			intent = new Intent(this, ConfirmPatternActivity.class);
		}
		else
			intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
