// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// No Google server is reached: the sign-in screen is answered by whoever runs the app, which hands
// back the account (extras "email", "displayName", "photoUrl"); the account is remembered until
// sign-out, and GoogleAuthUtil gives it a token that the Drive stand-in server accepts.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    private final String photoUrl;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, String displayName, String photoUrl, Set<Scope> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl == null || photoUrl.isEmpty() ? null : Uri.parse(photoUrl);
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }
}
