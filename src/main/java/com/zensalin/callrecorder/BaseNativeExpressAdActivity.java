package com.zensalin.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zensalin.callrecorder.receiver.NetworkStateReceiver;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Activity base that reloads its ad whenever NetworkStateReceiver reports a connection. A subclass
 * sets adView; it may be null, so every use of it is guarded.
 */
public class BaseNativeExpressAdActivity extends Activity implements NetworkStateReceiver.ConnectivityListener {

    private boolean loaded = false;
    protected NativeExpressAdView adView;

    @Override
    public void onNetworkConnected() {
        if( adView != null ){
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onNetworkDisconnected() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering may call onNetworkConnected at once if the last broadcast reported a
        // connection.
        NetworkStateReceiver.register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregister before destroying the ad so a later connectivity broadcast cannot reload a
        // destroyed view.
        NetworkStateReceiver.unregister(this);
        if( adView != null ) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( adView != null ) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( adView != null ) {
            adView.resume();
        }
    }
}
