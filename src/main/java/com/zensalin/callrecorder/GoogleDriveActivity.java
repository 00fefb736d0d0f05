package com.zensalin.callrecorder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.prefs.AppPreferences;
import com.zensalin.callrecorder.model.RecordedCall;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Base for screens that sign in to Google with the Drive file scope and react to sync broadcasts.
 * Subclasses handle sign-in, sign-out and the optional sync callbacks.
 */
public abstract class GoogleDriveActivity extends BaseFragmentActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleDriveActivity.class.getSimpleName();

    private GoogleApiClient googleApiClient;
    private GoogleSignInOptions signInOptions;
    /**
     * Handles local broadcasts on the drive sync action. The int "command" extra picks the
     * handler, and unknown or missing commands (default 0) are ignored.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent == null ) return;
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 2:
                    String fileName = intent.getStringExtra("fileName");
                    long recordId = intent.getLongExtra("recordId", 0);
                    // A missing "deletedResult" extra counts as a successful delete.
                    boolean deletedResult = intent.getBooleanExtra("deletedResult", true);
                    onFileDeleted(fileName, recordId, deletedResult);
                    break;
                case 4:
                    int errorCode = intent.getIntExtra("errorCode", 0);
                    onDriveError(errorCode);
                    break;
                case 3:
                    String keycode = intent.getStringExtra("keycode");
                    int errCode = intent.getIntExtra("errorCode", 0);
                    onKeycodeReceived(keycode, errCode);
                    break;
                case 6:
                    // The list is null if the sender left out "changedItems", so handlers must
                    // accept null.
                    ArrayList<RecordedCall> changedItems = intent.getParcelableArrayListExtra("changedItems");
                    onChangedItems(changedItems);
                    break;
            }
        }
    };
    private ProgressDialog progressDialog;


    /**
     * Keeps one cancelable dialog for reuse. A failure to show it is only logged.
     */
    private void showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.zensalin.automaticcallrecorder.R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(true);
            }
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null result returns with no callback. Any other result ends in onSignedIn, which gets null
     * when sign-in failed.
     */
    private void handleSignInResult(GoogleSignInResult result) {

        GoogleSignInAccount googleSignInAccount = null;
        if (result != null && result.isSuccess()) {

            final GoogleSignInAccount acct = result.getSignInAccount();
            googleSignInAccount = acct;

            // The token fetch and folder lookup run off the main thread. onSignedIn below is
            // called without waiting for them, so the stored token may not be written yet.
            AsyncTask task = new AsyncTask() {

                protected Void fetchAccountData(Void... v) {
                    // GoogleAuthUtil.getToken expects the "oauth2:" prefix followed by the scope
                    // URL. This scope matches the one requested at sign-in.
                    String scopes = "oauth2:https://www.googleapis.com/auth/drive.file";
                    // Any failure is only logged and execution falls through, so a previously
                    // stored token stays in place.
                    try {
                        String accessToken = GoogleAuthUtil.getToken(GoogleDriveActivity.this, acct.getAccount(), scopes);
                        if (accessToken != null && accessToken.length() > 0) {
                            AppPreferences.setGoogleAccessToken(GoogleDriveActivity.this, accessToken);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    String dId = AppPreferences.getDriveFolderResourceId(GoogleDriveActivity.this);
                    String gappsFolderDriveId = AppPreferences.getDriveFolderId(GoogleDriveActivity.this);

                    // The resource id is derived from the encoded folder DriveId only when a
                    // folder id exists and no resource id has been saved yet.
                    if (gappsFolderDriveId != null && gappsFolderDriveId.length() > 0 && (dId == null || dId.length() < 1)) {
                        DriveFolder gappsDriveFolder = DriveId.decodeFromString(gappsFolderDriveId).asDriveFolder();
                        dId = gappsDriveFolder.getDriveId().getResourceId();
                        if (dId != null && dId.length() > 0) {
                            AppPreferences.setDriveFolderResourceId(GoogleDriveActivity.this, dId);
                        }
                    }
                    return null;
                }

                @Override
                protected Object doInBackground(Object[] params) {
                    // The untyped AsyncTask hands off to the typed helper. params is the empty
                    // Void array passed to execute.
                    return fetchAccountData((Void[]) params);
                }
            };
            task.execute(new Void[0]);
        } else if( result == null ) {
            return;
        }
        onSignedIn(googleSignInAccount);
    }

    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected abstract void onSignedIn(GoogleSignInAccount googleSignInAccount);

    protected void onDriveError(int errorCode) {
    }

    protected void onKeycodeReceived(String keycode, int errorCode) {
        Logger.log(TAG, "onGetKeycode, keycode=" + keycode+", errorCode=" + errorCode);
    }

    protected void onFileDeleted(String fileName, long fileId, boolean result) {
    }

    protected void onChangedItems(ArrayList<RecordedCall> items) {
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Does nothing when Drive was disabled at creation, because the client is only built in that
     * case.
     */
    public void startSignIn() {
        if( googleApiClient != null ) {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            // 9001 must match the request code checked in onActivityResult.
            startActivityForResult(signInIntent, 9001);
        }
    }

    public void signOut() {
        // Sign-out only runs on a connected client. onSignedOut fires only on a successful status.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(@NonNull Result result) {
                    onStatus((Status) result);
                }

                public void onStatus(Status status) {
                    if (status != null && status.isSuccess()) {
                        onSignedOut();
                    }
                }
            });
        }
    }

    protected abstract void onSignedOut();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log(TAG, "onConnectionFailed:" + connectionResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client exists only if Drive is enabled when the activity is created. Enabling it
        // later takes effect only in a new activity instance.
        if (AppPreferences.isGoogleDriveEnabled(getApplicationContext())) {
            signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                    .addApi(Drive.API)
                    .build();
        }
        // Registered whatever the Drive setting and unregistered in onDestroy, so this pair must
        // stay matched.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("com.zensalin.callrecorder.ACTION_DRIVE_SYNC"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (AppPreferences.isGoogleDriveEnabled(getApplicationContext()) && googleApiClient != null) {
            // Silently sign in the user.
            OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            // A cached result is handled at once without the dialog. Otherwise the dialog stays up
            // until the callback arrives.
            if (opr.isDone()) {
                //Результаты завершения аутентификации пользователя
                Logger.log(TAG, "Got cached sign-in");
                handleSignInResult(opr.get());
            } else {
                showProgress();
                // Есть ожидание, поэтому нам нужно подождать результатов
                opr.setResultCallback(new ResultCallback() {

                    public void onResultReceived(GoogleSignInResult googleSignInResult) {

                        hideProgress();
                        handleSignInResult(googleSignInResult);
                    }

                    @Override
                    public void onResult(@NonNull Result result) {
                        onResultReceived((GoogleSignInResult) result);
                    }
                });
            }
        }
    }
}
