package com.zensalin.callrecorder.patternlock.storage;

/**
 * Defaults of the pattern lock settings.
 */
public class PatternDefaults {
    /**
     * The drawn pattern is visible unless the user hides it.
     */
    public static final boolean DEFAULT_PATTERN_VISIBLE = true;
}
