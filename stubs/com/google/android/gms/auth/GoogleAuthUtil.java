// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// The token it gives is the one the Drive stand-in server accepts for the signed-in account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;

public class GoogleAuthUtil {
    /** Tokens have this form: the prefix, then the account's email. */
    public static final String TOKEN_PREFIX = "standin-token:";

    /** A token for the signed-in account; any other account is refused. */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        // Unlike Play services, which throws when this is called on the main thread, this stub may
        // be called from any thread.
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (signedIn == null || account == null || !signedIn.getEmail().equals(account.name)) {
            throw new GoogleAuthException("account not signed in");
        }
        return TOKEN_PREFIX + account.name;
    }
}
