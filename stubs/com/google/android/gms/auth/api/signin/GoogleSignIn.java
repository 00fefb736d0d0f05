// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// No Google server is reached: the sign-in screen is answered by whoever runs the app, which hands
// back the account (extras "email", "displayName", "photoUrl"); the account is remembered until
// sign-out, and GoogleAuthUtil gives it a token that the Drive stand-in server accepts.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignIn {

    /** The app the sign-in was asked from, where the account is remembered. */
    private static Context application;

    static SharedPreferences store(Context context) {
        application = context.getApplicationContext();
        return application.getSharedPreferences("gms_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        store(context);
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    /** The account signed in on this device until sign-out, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString("email", null);
        if (email == null) {
            return null;
        }
        Set<Scope> scopes = new HashSet<>();
        for (String scope : store.getStringSet("scopes", new HashSet<String>())) {
            scopes.add(new Scope(scope));
        }
        return new GoogleSignInAccount(email, store.getString("displayName", null),
                store.getString("photoUrl", null), scopes);
    }

    /**
     * Signs in the account that the sign-in screen's result hands back with the scopes that were
     * asked for; fails when the result names no account.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        boolean named = data != null && !TextUtils.isEmpty(data.getStringExtra("email"));
        // Succeeds only after getClient or getLastSignedInAccount has run in this process, because
        // the account is saved through the context they keep; the Play services call needs no
        // earlier call.
        return new Task<>(named && application != null ? signIn(data) : null);
    }

    private static GoogleSignInAccount signIn(Intent data) {
        ArrayList<String> scopes = data.getStringArrayListExtra("scopes");
        Set<String> granted = new HashSet<>();
        if (scopes != null) {
            granted.addAll(scopes);
        }
        Context context = application;
        store(context).edit().putString("email", data.getStringExtra("email"))
                .putString("displayName", data.getStringExtra("displayName"))
                .putString("photoUrl", data.getStringExtra("photoUrl"))
                .putStringSet("scopes", granted).commit();
        return getLastSignedInAccount(context);
    }
}
