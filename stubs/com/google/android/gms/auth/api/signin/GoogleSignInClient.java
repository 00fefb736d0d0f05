// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// No Google server is reached: the sign-in screen is answered by whoever runs the app, which hands
// back the account (extras "email", "displayName", "photoUrl"); the account is remembered until
// sign-out, and GoogleAuthUtil gives it a token that the Drive stand-in server accepts.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInClient {
    /** The action of the sign-in screen; its result carries the account that signs in. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.scopes) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra("scopes", scopes);
    }

    /**
     * Returns nothing here, where Play services returns a Task; the stored account is cleared
     * through apply, so the write may finish after this returns.
     */
    public void signOut() {
        GoogleSignIn.store(context).edit().clear().apply();
    }
}
