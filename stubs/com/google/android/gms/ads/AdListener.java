// Stand-in for Google Mobile Ads (not served by Maven Central): only what the app calls.
// No ad server is reached: a view shows no ad and reports that none was loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
