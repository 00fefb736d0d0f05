package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.zensalin.callrecorder.biometric.BiometricHelper;
import com.zensalin.callrecorder.biometric.FingerprintException;
import com.zensalin.callrecorder.patternlock.ConfirmPatternActivity;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

/**
 * On M and later, fingerprint authentication runs when hardware is present and fingerprints are
 * enrolled; otherwise it proceeds directly.
 */
public class SplashActivity extends Activity {

	private BiometricHelper biometricHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        int sdkVersion = Build.VERSION.SDK_INT;
		super.onCreate(savedInstanceState);
        if (sdkVersion>=Build.VERSION_CODES.M)
		    biometricHelper = new BiometricHelper(this);
		try {
			if (sdkVersion<Build.VERSION_CODES.M || biometricHelper == null || !biometricHelper.isFingerprintAvailable() || !biometricHelper.hasEnrolledFingerprints()) {
				openNextScreen();
			}
			else {
				biometricHelper.startAuthentication(new BiometricHelper.BiometricAuthCallback() {
					@Override
					public void onHelp(int i, String s) {

					}

					@Override
					public void onError(int i, String s) {
						// Codes 10 and 5 close this screen, and -2 cancels authentication and
						// continues. Any other error is ignored and authentication keeps waiting.
						if (i == 10 ||
						i == 5 ||
						i == -2) {
							if (i == -2)
							{
								biometricHelper.cancelAuthentication();
								openNextScreen();
							}
							else
								finish();
						}
					}

					@Override
					public void onSuccess(String s) {
						openNextScreen();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
            // Only a FingerprintException with code -4 continues to the next screen. Any other
            // exception finishes without opening it.
            if (sdkVersion>=Build.VERSION_CODES.M && biometricHelper != null && biometricHelper.isFingerprintAvailable() && e instanceof FingerprintException) {
                final FingerprintException fingerprintException = (FingerprintException) e;
                if (fingerprintException.getErrorCode() == -4){
					biometricHelper.cancelAuthentication();
					openNextScreen();
					return;
                }
            }
			finish();
		}
	}

	/**
	 * A stored pattern sends the user to pattern confirmation instead of MainActivity. Splash
	 * finishes, so Back does not return to it.
	 */
	private void openNextScreen() {
		Intent intent = null;
		boolean hasPassword = PatternStorage.hasPattern(this);
		if (hasPassword) {
			intent = new Intent(this, ConfirmPatternActivity.class);
		}
		else
			intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
