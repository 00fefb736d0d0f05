// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// No Google server is reached: the sign-in screen is answered by whoever runs the app, which hands
// back the account (extras "email", "displayName", "photoUrl"); the account is remembered until
// sign-out, and GoogleAuthUtil gives it a token that the Drive stand-in server accepts.
package com.google.android.gms.common.api;

public class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && scopeUri.equals(((Scope) other).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }
}
