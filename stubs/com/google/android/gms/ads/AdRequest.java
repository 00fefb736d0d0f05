// Stand-in for Google Mobile Ads (not served by Maven Central): only what the app calls.
// No ad server is reached: a view shows no ad and reports that none was loaded.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code of a request that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
