/*
 * Wraps FingerprintManagerCompat to run one fingerprint check at a time. startAuthentication first
 * needs both the hardware and an enrolled finger; without either it throws FingerprintException
 * with ERROR_UNAVAILABLE. Otherwise it starts a scan and forwards each outcome to the caller's
 * callback. The scan's CancellationSignal is kept so that cancelAuthentication can stop it, and a
 * new start replaces it.
 */
package com.zensalin.callrecorder.biometric;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Fingerprint check at the start, over FingerprintManagerCompat. The callback gets the system's
 * help and error codes as they are.
 */
@SuppressLint("MissingPermission")
public class BiometricHelper {

    /**
     * The error code of a FingerprintException thrown when no fingerprint can be read now.
     */
    public static final int ERROR_UNAVAILABLE = -4;

    public interface BiometricAuthCallback {
        void onHelp(int helpCode, String helpString);

        void onError(int errorCode, String errorString);

        void onSuccess(String message);
    }

    private final Context context;
    /**
     * Null until a scan starts, and again after cancelAuthentication.
     */
    private CancellationSignal cancellationSignal;

    public BiometricHelper(Context context) {
        this.context = context;
    }

    public boolean isFingerprintAvailable() {
        return FingerprintHelper.isHardwareDetected(context);
    }

    public boolean hasEnrolledFingerprints() {
        return FingerprintHelper.hasEnrolledFingerprints(context);
    }

    public void startAuthentication(final BiometricAuthCallback callback) throws FingerprintException {
        // This check runs before any scan, so in this case the callback is never called and the
        // caller gets the exception instead.
        if (!isFingerprintAvailable() || !hasEnrolledFingerprints()) {
            throw new FingerprintException(ERROR_UNAVAILABLE, "No fingerprint can be read");
        }
        cancellationSignal = new CancellationSignal();
        // With a null crypto object, success means that a finger matched and no key is unlocked.
        // The flags are 0.
        FingerprintManagerCompat.from(context).authenticate(null, 0, cancellationSignal,
                new FingerprintManagerCompat.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        // The system's error code and text are passed on unchanged, and a null
                        // text becomes "null" through String.valueOf.
                        callback.onError(errMsgId, String.valueOf(errString));
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onHelp(helpMsgId, String.valueOf(helpString));
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                        // The authentication result is dropped, and the caller gets the fixed
                        // message "ok".
                        callback.onSuccess("ok");
                    }
                }, null);
    }

    public void cancelAuthentication() {
        // A second call, or a call made before any start, does nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
