/*
 * Applies the saved language to one activity and recreates it when the language changes.
 * onActivityCreate pushes the saved locale into the activity's resources, remembers that language
 * and checks the "activity_locale_changed" intent flag to see whether this instance came from a
 * locale restart. On resume, a posted task recreates the activity if LanguagePrefs' current
 * language no longer matches the remembered one, and fires onLocaleApplied once after a restart.
 * Each restart fires onLocaleChanging, sets the flag in the intent, briefly launches
 * BlankDummyActivity and calls recreate().
 */
package com.zensalin.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Applies the saved language to an activity and recreates it when the language changes.
 */
public class LocaleHelper {

    private final Activity activity;
    /**
     * True from checkLocaleExtra until the next resume, where applyPendingChange notifies
     * listeners and clears it.
     */
    private boolean localeChangePending = false;
    /**
     * The language this instance loaded; if another activity saves "fr" while this one loaded
     * "en", the next resume here sees the mismatch and recreates.
     */
    private String currentLanguage = LanguagePrefs.getDefaultLanguage();
    private final List<LocaleListener> listeners = new ArrayList<>();

    public LocaleHelper(Activity activity) {
        this.activity = activity;
    }

    private void launchBlankActivity() {
        Intent i = new Intent(activity, BlankDummyActivity.class);
        activity.startActivity(i);
    }

    private void applyPendingChange() {
        if (localeChangePending) {
            notifyLocaleApplied();
            localeChangePending = false;
        }
    }

    private void checkLocaleExtra() {
        // recreate() keeps the same intent, so the new instance sees the flag; removing it means
        // only the first create after a restart counts.
        if (activity.getIntent().getBooleanExtra("activity_locale_changed", false)) {
            localeChangePending = true;
            activity.getIntent().removeExtra("activity_locale_changed");
        }
    }

    private void applyLocaleChangeIfNeeded() {
        if (!isCurrentLanguage(currentLanguage)) {
            notifyLocaleChanging();
            activity.getIntent().putExtra("activity_locale_changed", true);
            launchBlankActivity();
            activity.recreate();
        }
    }

    /**
     * languageCode must be non-null.
     */
    private boolean isCurrentLanguage(String languageCode) {
        return languageCode.equals(LanguagePrefs.getCurrentLanguage());
    }

    private void restartWithNewLocale() {
        notifyLocaleChanging();

        activity.getIntent().putExtra("activity_locale_changed", true);
        launchBlankActivity();
        activity.recreate();
    }

    private void notifyLocaleApplied() {
        for (LocaleListener listener : listeners) {
            listener.onLocaleApplied();
        }
    }

    private void notifyLocaleChanging() {
        for (LocaleListener listener : listeners) {
            listener.onLocaleChanging();
        }
    }

    /**
     * Writes the resolved code back, which also sets LanguagePrefs' current language to match, so
     * the following resume does not restart. With nothing saved and a default of "en", it applies
     * and stores "en".
     */
    private void loadSavedLocale() {
        Locale savedLocale = LanguagePrefs.getSavedLocale(activity);

        applyLocale(savedLocale);
        currentLanguage = savedLocale.getLanguage();
        LanguagePrefs.saveLanguage(activity, savedLocale.getLanguage());
    }

    private void applyLocale(Locale locale) {
        updateConfiguration(activity, locale);
    }

    private void updateConfiguration(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // Sets the locale on the configuration and pushes it back with the current display
        // metrics, so resources looked up afterwards use that locale.
        configuration.locale = locale;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        context.getResources().updateConfiguration(configuration, metrics);
    }

    public void addListener(LocaleListener listener) {
        this.listeners.add(listener);
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        loadSavedLocale();
        checkLocaleExtra();
    }

    public void onActivityResume() {
        // Posted to the main looper so the check runs after the current lifecycle callback
        // returns; applyPendingChange still runs in this instance even when a recreate was just
        // started.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                applyLocaleChangeIfNeeded();
                applyPendingChange();
            }
        });
    }

    public final void changeLanguage(String languageCode) {
        // Saving first makes LanguagePrefs report the new code, and the recreated instance then
        // loads that code in onActivityCreate.
        if (!isCurrentLanguage(languageCode)) {
            LanguagePrefs.saveLanguage(activity, languageCode);
            restartWithNewLocale();
        }
    }
}
