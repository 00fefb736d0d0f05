/*
 * Static tag-and-message entry points used across the app, for example by the database classes to
 * report result sizes. None of them return a value, so callers never need to check anything after
 * calling them.
 */
package com.zensalin.callrecorder.common;

// Logging is disabled: these calls do nothing.
public class Logger {

    public static void logError(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void debug(String tag, String message) {
    }

    public static void info(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void verbose(String tag, String message) {
    }

    public static void log(String tag, String message) {
    }
}
