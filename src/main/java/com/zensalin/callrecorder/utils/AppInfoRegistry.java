package com.zensalin.callrecorder.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages of other apps that the app has looked up in this run.
 */
public class AppInfoRegistry {
    private static final List<String> packages = new ArrayList<>();

    public static void clearPackages() {
        packages.clear();
    }
}
