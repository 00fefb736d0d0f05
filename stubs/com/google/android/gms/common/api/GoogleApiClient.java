// Stand-in for Google Play services' client (not served by Maven Central): only what the app calls.
// It connects when an account is signed in through the sign-in stand-in; the Drive Android API
// stand-in answers the calls made through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failureListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * The API is ignored here, while Play services connects the client only to the APIs added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The scope is ignored here, and tokens are always asked for the Drive file scope, while
         * Play services requests each added scope.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failureListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Builder builder;
    private volatile String accountName;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public Context getContext() {
        return builder.context;
    }

    /** The signed-in account this client works for, or null while it is not connected. */
    public String getAccountName() {
        return accountName;
    }

    public boolean isConnected() {
        return accountName != null;
    }

    /**
     * Connects for the account signed in on the device, reported on the main thread; with no
     * account the connection fails with SIGN_IN_REQUIRED.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(builder.context);
                if (account == null) {
                    for (OnConnectionFailedListener listener : builder.failureListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                } else if (accountName == null) {
                    accountName = account.getEmail();
                    for (ConnectionCallbacks callback : builder.callbacks) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }
}
