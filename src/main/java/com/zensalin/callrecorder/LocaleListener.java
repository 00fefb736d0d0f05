/*
 * LocaleHelper calls onLocaleChanging just before it restarts an activity for a new language, and
 * onLocaleApplied on the first resume after that restart.
 */
package com.zensalin.callrecorder;

public interface LocaleListener {
    void onLocaleChanging();
    void onLocaleApplied();
}
