package com.zensalin.callrecorder.patternlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensalin.callrecorder.MainActivity;
import com.zensalin.callrecorder.patternlock.storage.PatternDefaults;
import com.zensalin.callrecorder.patternlock.storage.PatternStorage;
import com.zensalin.callrecorder.patternlock.storage.PreferenceHelper;
import com.zensalin.callrecorder.patternlock.storage.ThemeHelper;
import com.zensalin.callrecorder.ui.SettingsFragment;
import com.zensalin.callrecorder.utils.DeviceUtils;

import java.util.List;

/**
 * Checks drawn patterns against the one PatternStorage holds. It hides the pattern unless the
 * visibility preference is on, and opens MainActivity on success instead of returning a result. It
 * hides both buttons, so the screen offers neither cancel nor forgot-pattern.
 */
public class ConfirmPatternActivity extends BaseConfirmPatternActivity {
    @Override
    protected boolean isPatternCorrect(List<PatternView.PatternCell> pattern) {
        return PatternStorage.matchesPattern(pattern, this);
    }

    @Override
    protected boolean isStealthMode() {
        // Inverted: stealth mode is on when the "pattern visible" preference is false.
        return !PreferenceHelper.getBoolean("pref_key_pattern_visible", PatternDefaults.DEFAULT_PATTERN_VISIBLE, this);
    }

    @Override
    protected void finishWithSuccess() {

        // Starts MainActivity and finishes without calling setResult, so a caller gets no
        // RESULT_OK from this class.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        String number = SettingsFragment.getLauncherNumber(this);
        // Only a non-null, non-empty launcher number disables the splash activity before the usual
        // back handling runs.
        if (number != null && number.length() > 0) {
            DeviceUtils.disableSplashActivity(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Applied before super.onCreate, so the layout inflated there already uses the theme.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // The buttons exist only after super.onCreate; hiding them also removes the cancel and
        // forgot-pattern actions the parent set up.
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
    }
}
