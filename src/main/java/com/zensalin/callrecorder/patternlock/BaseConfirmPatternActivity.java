/*
 * Pattern-confirm screen built on BasePatternActivity's views and listening to its PatternView. On
 * a detected pattern it asks isPatternCorrect: a match finishes with RESULT_OK, while a miss shows
 * the wrong-pattern message, switches to Wrong mode, schedules a reset and counts a failure.
 * Cancel returns RESULT_CANCELED and "forgot pattern" returns RESULT_FIRST_USER. Subclasses change
 * the check, stealth mode and the success step by overriding these hooks.
 */
package com.zensalin.callrecorder.patternlock;

import android.os.Bundle;

import com.zensalin.automaticcallrecorder.R;

import java.util.List;

public class BaseConfirmPatternActivity extends BasePatternActivity implements PatternView.PatternDetectedListener {
    public static final String EXTRA_FAILED_ATTEMPTS = "num_failed_attempts";
    protected int failedAttempts;

    protected boolean isPatternCorrect(List<PatternView.PatternCell> pattern) {
        return true;
    }

    protected boolean isStealthMode() {
        return false;
    }

    protected void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void finishWithSuccess() {

        setResult(RESULT_OK);
        finish();
    }

    protected void finishForgotPattern() {

        setResult(RESULT_FIRST_USER);
        finish();
    }

    protected void incrementFailedAttempts() {

        failedAttempts++;
    }

    @Override
    public void onPatternStarted() {

        // Cancels a pending reset, so a wrong attempt's delayed clear does not wipe the pattern
        // now being drawn.
        cancelClear();
    }

    @Override
    public void onPatternProgress(List<PatternView.PatternCell> pattern) {

    }

    @Override
    public void onPatternCleared() {

        cancelClear();
        // Puts the view back in Correct mode, so the next drawing is not shown in the
        // wrong-pattern style.
        patternView.setDisplayMode(PatternView.DisplayMode.Correct);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run first: the parent inflates the layout and assigns messageText, patternView and
        // the buttons used below.
        super.onCreate(savedInstanceState);

        messageText.setText(R.string.pl_draw_pattern_to_unlock);
        patternView.setInStealthMode(isStealthMode());
        patternView.setOnPatternListener(this);
        leftButton.setText(android.R.string.cancel);
        leftButton.setOnClickListener(v ->
                cancelAndFinish());
        rightButton.setText(R.string.pl_forgot_pattern);
        rightButton.setOnClickListener(v ->
                finishForgotPattern());

        AccessibilityHelper.announce(messageText, messageText.getText());

        // Starts at 0 on a fresh launch; after recreation it takes the count saved in
        // onSaveInstanceState.
        failedAttempts = (savedInstanceState == null) ? 0 : savedInstanceState.getInt(EXTRA_FAILED_ATTEMPTS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_FAILED_ATTEMPTS, failedAttempts);
    }

    @Override
    public void onPatternDetected(List<PatternView.PatternCell> pattern) {

        if (isPatternCorrect(pattern)) {
            finishWithSuccess();
        } else {
            // The wrong-pattern message stays until another text is set; the pattern itself resets
            // after the scheduled delay.
            messageText.setText(R.string.pl_wrong_pattern);
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            scheduleClear();

            AccessibilityHelper.announce(messageText, messageText.getText());

            incrementFailedAttempts();
        }
    }
}
