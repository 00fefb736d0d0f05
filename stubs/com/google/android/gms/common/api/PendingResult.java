// Stand-in for Google Play services' client (not served by Maven Central): only what the app calls.
// It connects when an account is signed in through the sign-in stand-in; the Drive Android API
// stand-in answers the calls made through it.
// The work is done when the call is made, so await gives its result at once.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
