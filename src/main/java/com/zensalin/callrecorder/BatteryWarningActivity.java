/*
 * Shows a fixed layout of instructions with one OK button that finishes the screen. It reads no
 * extras and sets no result, so the screen that starts it gets nothing back.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zensalin.automaticcallrecorder.R;

/**
 * Explains how to keep the app out of battery optimisation, for devices whose settings screen
 * cannot be opened from the app.
 */
public class BatteryWarningActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_warning);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
