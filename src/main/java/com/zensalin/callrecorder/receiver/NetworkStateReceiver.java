package com.zensalin.callrecorder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensalin.callrecorder.utils.LicenseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection state and listeners are static and shared by all receiver instances. A listener stays
 * referenced until it unregisters.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private static boolean isConnected;
    private static List<ConnectivityListener> listeners;

    static {
        listeners = new ArrayList<ConnectivityListener>();
    }

    private void notifyListeners() {
        for (ConnectivityListener listener : listeners) {
            notifyListener(listener);
        }
    }

    /**
     * The same listener can be added twice, since the list does not check for duplicates.
     */
    public static void register(ConnectivityListener connectivityListener){
        listeners.add(connectivityListener);
        NetworkStateReceiver.notifyListener(connectivityListener);
    }

    public static void unregister(ConnectivityListener connectivityListener){
        listeners.remove(connectivityListener);
    }

    private static void notifyListener(ConnectivityListener listener) {
        if (listener == null) return;
        if( isConnected ) {
            listener.onNetworkConnected();
        } else {
            listener.onNetworkDisconnected();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras marks the network as down and notifies no one.
        if( intent == null || intent.getExtras() == null ){
            isConnected = false;
        } else {
            // isConnected stays false until the first broadcast with extras. Callbacks must not
            // register or unregister, because the listener list is iterated directly.
            isConnected =  LicenseHelper.isNetworkAvailable(context);
            this.notifyListeners();
        }
    }

    public interface ConnectivityListener {
        void onNetworkConnected();
        void onNetworkDisconnected();
    }
}
