// Stand-in for Google Play services' client (not served by Maven Central): only what the app calls.
// It connects when an account is signed in through the sign-in stand-in; the Drive Android API
// stand-in answers the calls made through it.
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
