/*
 * Fetches, on a background thread, an OAuth access token for the Drive file scope of a signed-in
 * account. The token is delivered to a callback on the main thread together with the account's
 * display name, email and photo URL. The context and callback are held only weakly, so the task
 * does not keep an activity alive. If either is gone, the account is missing, or any exception
 * occurs, no callback is made.
 */
package com.zensalin.callrecorder.cloud.drive;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.lang.ref.WeakReference;

class AccountTokenTask extends AsyncTask<GoogleSignInAccount, Void, String[]> {

    private WeakReference<TokenCallback> callbackRef;
    private WeakReference<Context> contextRef;

    AccountTokenTask(Context context, TokenCallback callback) {
        callbackRef = new WeakReference<TokenCallback>(callback);
        contextRef = new WeakReference<>(context);
    }

    // Result order: token, display name, email, photo URL
    @Override
    protected String[] doInBackground(GoogleSignInAccount... params) {
        // Remains null on every failure or missing-input path, and onPostExecute treats null as
        // having no result.
        String[] values = null;

        try {
            Context context = contextRef.get();
            if (context != null && params.length > 0) {
                GoogleSignInAccount googleAccount = params[0];
                if (googleAccount != null && googleAccount.getAccount() != null) {
                    // The scope string is the "oauth2:" prefix followed by the Drive scope URI.
                    // getToken blocks on network access, which is why it runs in doInBackground.
                    String scope = "oauth2:" + BaseGoogleDriveActivity.DRIVE_SCOPE.getScopeUri();
                    String token = GoogleAuthUtil.getToken(context, googleAccount.getAccount(),
                            scope);
                    // An empty string stands in when the account has no photo, so the fourth slot
                    // is never null.
                    String photoUrl = "";
                    if (googleAccount.getPhotoUrl() != null) {
                        photoUrl = googleAccount.getPhotoUrl().toString();
                    }
                    values = new String[]{token, googleAccount.getDisplayName(),
                            googleAccount.getEmail(), photoUrl};
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return values;
    }

    @Override
    protected void onPostExecute(String[] values) {
        super.onPostExecute(values);
        TokenCallback listener = callbackRef.get();
        // Only a non-null result reaches the listener, and the four array slots map in order onto
        // the callback's parameters.
        if (listener != null && values != null) {
            listener.onTokensReceived(values[0], values[1], values[2], values[3]);
        }
    }

    protected interface TokenCallback {
        void onTokensReceived(String authToken, String displayName, String email, String photoUrl);
    }
}
