package com.zensalin.callrecorder.patternlock;

import android.os.Bundle;
import android.view.View;

import com.zensalin.automaticcallrecorder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a new pattern: it is drawn, then drawn again alike to confirm, and only then saved. Two
 * drawings that differ start over.
 */
public abstract class BaseSetPatternActivity extends BasePatternActivity implements PatternView.PatternDetectedListener {
    public static final int MIN_CELLS = 4;

    private List<PatternView.PatternCell> firstPattern;

    protected abstract void savePattern(List<PatternView.PatternCell> pattern);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageText.setText(R.string.pl_draw_pattern);
        patternView.setOnPatternListener(this);
        leftButton.setText(android.R.string.cancel);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        rightButton.setVisibility(View.GONE);
    }

    @Override
    public void onPatternStarted() {
        cancelClear();
    }

    @Override
    public void onPatternProgress(List<PatternView.PatternCell> pattern) {
    }

    @Override
    public void onPatternCleared() {
        cancelClear();
    }

    @Override
    public void onPatternDetected(List<PatternView.PatternCell> pattern) {
        if (firstPattern == null) {
            if (pattern.size() < MIN_CELLS) {
                messageText.setText(R.string.pl_pattern_too_short);
                patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            } else {
                firstPattern = new ArrayList<>(pattern);
                messageText.setText(R.string.pl_redraw_pattern);
            }
        } else if (firstPattern.equals(pattern)) {
            savePattern(pattern);
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            firstPattern = null;
            messageText.setText(R.string.pl_wrong_pattern);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
        }
        AccessibilityHelper.announce(messageText, messageText.getText());
        scheduleClear();
    }
}
