package com.zensalin.callrecorder.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads one full-screen ad when created and reports it loaded and closed.
 */
public class InterstitialAdHelper {

    public interface AdCallback {
        void onLoaded();

        void onClosed();
    }

    private final InterstitialAd interstitialAd;

    public InterstitialAdHelper(Activity activity, final AdCallback callback) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.onLoaded();
            }

            @Override
            public void onAdClosed() {
                callback.onClosed();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public boolean isAdLoaded() {
        return interstitialAd.isLoaded();
    }

    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
