/*
 * Base screen for the pattern activities. It inflates the shared layout, sets the toolbar as
 * action bar without an up arrow, and binds the message text, pattern view and two buttons for
 * subclasses to configure. It also runs a delayed pattern reset that subclasses start and cancel.
 */
package com.zensalin.callrecorder.patternlock;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zensalin.automaticcallrecorder.R;

public class BasePatternActivity extends AppCompatActivity {
    protected TextView messageText;
    protected PatternView patternView;
    protected Button leftButton;
    protected Button rightButton;

    /**
     * A single instance is kept so that removeCallbacks in cancelClear can find and drop the
     * posted one.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {

            patternView.reset();
        }
    };

    protected void scheduleClear() {
        // Cancelling first keeps at most one reset pending; a second wrong pattern restarts the
        // 2000 ms countdown.
        cancelClear();
        patternView.postDelayed(clearRunnable, 2000);
    }

    protected void cancelClear() {

        patternView.removeCallbacks(clearRunnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The views looked up below exist only after this layout is set, so the order is required.
        setContentView(R.layout.pl_base_pattern_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
        }

        messageText = findViewById(R.id.pl_message_text);
        patternView = findViewById(R.id.pl_pattern);

        leftButton = findViewById(R.id.pl_left_button);
        rightButton = findViewById(R.id.pl_right_button);

    }
}
