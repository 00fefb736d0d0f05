package com.zensalin.callrecorder.patternlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;

/**
 * Routing screen: it opens pattern confirmation when a pattern is saved, otherwise the main
 * screen, then finishes itself.
 */
public class PatternLockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if( PatternStorage.hasPattern(this)){
            intent = new Intent(this, ConfirmPatternActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
