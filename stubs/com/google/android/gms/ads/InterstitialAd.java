// Stand-in for Google Mobile Ads (not served by Maven Central): only what the app calls.
// No ad server is reached: a view shows no ad and reports that none was loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Finds no ad, so it never becomes loaded. */
    public void loadAd(AdRequest request) {
        // Called at once, before loadAd returns; the real SDK reports the result later.
        if (adListener != null) {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
