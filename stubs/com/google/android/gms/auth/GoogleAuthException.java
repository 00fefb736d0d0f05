// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// The token it gives is the one the Drive stand-in server accepts for the signed-in account.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
