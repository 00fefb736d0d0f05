// Stand-in for Google Play services' client (not served by Maven Central): only what the app calls.
// It connects when an account is signed in through the sign-in stand-in; the Drive Android API
// stand-in answers the calls made through it.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
