/*
 * Adds Drive sign-in to an activity. It first checks whether the last signed-in account already
 * granted the Drive file scope. If not, it launches the sign-in flow; once access is granted, it
 * fetches an access token through AccountTokenTask. Tokens arrive in the subclass's
 * onTokensReceived after signIn with an account that already has the scope, after a successful
 * sign-in result, or after getSignedInAccountInfo with update set to true. Request code 1 links
 * the sign-in intent to its result.
 */
package com.zensalin.callrecorder.cloud.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zensalin.callrecorder.billing.BaseBillingActivity;
import com.zensalin.callrecorder.common.Logger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseGoogleDriveActivity extends BaseBillingActivity
        implements AccountTokenTask.TokenCallback {

    public static final Scope DRIVE_SCOPE = new Scope("https://www.googleapis.com/auth/drive.file");

    private static final String TAG = BaseGoogleDriveActivity.class.getSimpleName();

    private void fetchAccountToken(GoogleSignInAccount googleAccount) {
        // The thread pool executor lets the token fetch run alongside other AsyncTasks instead of
        // queuing behind them on the serial default.
        new AccountTokenTask(this, this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, googleAccount);
    }

    /**
     * Returns display name, email and photo URL in that order, with no token, and leaves the photo
     * slot null when there is none. Returns null when no account is signed in or it lacks the
     * Drive scope. Only with update set to true does it also start a token fetch, whose result
     * comes later through onTokensReceived.
     */
    protected String[] getSignedInAccountInfo(boolean update) {
        String[] values = null;
        Set<Scope> scopes = new HashSet<>(2);
        scopes.add(DRIVE_SCOPE);
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        // The set holds only DRIVE_SCOPE, so containsAll checks just that one scope.
        if (googleAccount != null && googleAccount.getGrantedScopes().containsAll(scopes)) {
            values = new String[3];
            values[0] = googleAccount.getDisplayName();
            values[1] = googleAccount.getEmail();
            if (googleAccount.getPhotoUrl() != null) {
                values[2] = googleAccount.getPhotoUrl().toString();
            }

            if (update) {
                fetchAccountToken(googleAccount);
            }
        }

        return values;
    }

    public void signIn() {
        Set<Scope> scopes = new HashSet<>(2);
        scopes.add(DRIVE_SCOPE);
        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        // An account that already has the scope skips the sign-in screen and goes straight to the
        // token fetch.
        if (googleAccount != null && googleAccount.getGrantedScopes().containsAll(scopes)) {
            fetchAccountToken(googleAccount);
        } else {
            // The flow asks for email and the Drive file scope. Its result returns to
            // onActivityResult under request code 1.
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(DRIVE_SCOPE)
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, options);
            Intent intent = client.getSignInIntent();
            startActivityForResult(intent, 1);
        }
    }

    public void signOut() {
        // Builds the same options as signIn to get a matching client. The Task returned by signOut
        // is not awaited, so this method returns before sign-out finishes.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(DRIVE_SCOPE)
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        client.signOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A cancelled or failed sign-in screen is only logged, and no token is fetched.
                if (resultCode != Activity.RESULT_OK) {
                    Logger.log(TAG, "Sign-in failed.");
                    return;
                }

                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Only a successful task yields an account to fetch a token for. Otherwise the
                // failure is logged.
                if (task.isSuccessful()) {
                    fetchAccountToken(task.getResult());
                } else {
                    Log.e(TAG, "Sign-in failed.");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
