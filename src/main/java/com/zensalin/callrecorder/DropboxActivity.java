package com.zensalin.callrecorder;

import android.content.SharedPreferences;

import com.zensalin.callrecorder.dropbox.Logger;

/**
 * Subclasses supply showProgress. The stored Dropbox token is applied again on every resume.
 */
public abstract class DropboxActivity extends GoogleDriveActivity {

    protected abstract void showProgress();

    private void handleAccessToken(final String accessToken) {
        Logger.init(accessToken);
        showProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("cloudNotecallrecorder", MODE_PRIVATE);
        String accessToken = prefs.getString("dropboxAccessToken", null);
        // A missing or empty token skips both Logger setup and the progress display.
        if (accessToken != null && accessToken.length() > 0) {
            handleAccessToken(accessToken);
        }
    }


}
