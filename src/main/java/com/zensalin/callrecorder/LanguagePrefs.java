/*
 * Stores the chosen language code in the private preferences file "pref_language" under
 * "key_language" and mirrors it in a static field. The default and current codes both start from
 * the default locale's language when the class loads. saveLanguage updates the current code at
 * once and writes the preference asynchronously, and reads fall back to the default code when
 * nothing is saved.
 */
package com.zensalin.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LanguagePrefs {

    private static String defaultLanguage = Locale.getDefault().getLanguage();
    private static String currentLanguage = Locale.getDefault().getLanguage();

    public static String getDefaultLanguage() {

        return defaultLanguage;
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    private static String readSavedLanguage(Context context) {
        return getPreferences(context)
                .getString("key_language", defaultLanguage);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("pref_language", Context.MODE_PRIVATE);
    }

    public static Locale getSavedLocale(Context appContext) {
        return toLocale(readSavedLanguage(appContext));
    }

    public static Locale toLocale(String languageCode) {
        // Builds a language-only Locale from the lowercased code, so "EN" becomes a Locale with
        // language "en"; a null code throws NullPointerException.
        return new Locale(languageCode.toLowerCase(Locale.getDefault()));
    }

    public static void saveLanguage(Context context, String languageCode) {

        // Updated before the asynchronous write, so readers in this process see the new code at
        // once.
        currentLanguage = languageCode;

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("key_language", languageCode);
        editor.apply(); //similar to commit(), asynchronous
    }
}
