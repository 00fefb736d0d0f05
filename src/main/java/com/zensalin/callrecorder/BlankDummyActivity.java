/*
 * Shows an empty layout for about 200 ms and then finishes itself, using the same transition
 * animations to enter and leave. LocaleHelper launches it just before it recreates an activity.
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.zensalin.automaticcallrecorder.R;

public class BlankDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_localization_activity_transition_in,
                R.anim.animation_localization_activity_transition_out);
        setContentView(R.layout.activity_blank_dummy);
        scheduleFinish();
    }

    private void scheduleFinish() {
        // Handler() binds to the looper of the thread running onCreate, which is the main thread,
        // so finish runs there after a 200 ms delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BlankDummyActivity.this.finish();
            }
        }, 200);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so that the exit also uses the custom animations.
        overridePendingTransition(R.anim.animation_localization_activity_transition_in,
                R.anim.animation_localization_activity_transition_out);
    }
}
