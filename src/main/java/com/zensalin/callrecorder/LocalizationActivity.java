/*
 * Base activity that ties LocaleHelper into its lifecycle. It registers itself as a listener with
 * empty callbacks, applies the saved locale during creation, lets the helper check for a language
 * change on each resume, and offers setLocaleLanguage to save a new code and restart.
 */
package com.zensalin.callrecorder;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This Activity changes the language programmatically on Android.
 */
public class LocalizationActivity extends AppCompatActivity implements LocaleListener {
    private final LocaleHelper localeHelper = new LocaleHelper(this);

    public final void setLocaleLanguage(String languageCode) {
        localeHelper.changeLanguage(languageCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        localeHelper.addListener(this);
        // Runs before super.onCreate so the resources already carry the saved locale when any
        // layout is inflated.
        localeHelper.onActivityCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        localeHelper.onActivityResume();
    }

    @Override
    public void onLocaleChanging() {

    }

    @Override
    public void onLocaleApplied() {
    }
}
