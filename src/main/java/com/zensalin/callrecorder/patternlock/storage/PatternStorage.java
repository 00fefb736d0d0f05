package com.zensalin.callrecorder.patternlock.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zensalin.callrecorder.patternlock.PatternView;
import com.zensalin.callrecorder.utils.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The unlock pattern, kept as the SHA-1 of its dots in order (one byte, row * 3 + column, each).
 */
public class PatternStorage {
    private static final String KEY = "pref_key_pattern_sha1";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static String hash(List<PatternView.PatternCell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            PatternView.PatternCell cell = pattern.get(i);
            bytes[i] = (byte) (cell.row * PatternView.SIZE + cell.column);
        }
        try {
            return HexUtils.toHexString(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasPattern(Context context) {
        return prefs(context).getString(KEY, null) != null;
    }

    public static void savePattern(List<PatternView.PatternCell> pattern, Context context) {
        prefs(context).edit().putString(KEY, hash(pattern)).apply();
    }

    public static boolean matchesPattern(List<PatternView.PatternCell> pattern, Context context) {
        return hash(pattern).equals(prefs(context).getString(KEY, null));
    }
}
