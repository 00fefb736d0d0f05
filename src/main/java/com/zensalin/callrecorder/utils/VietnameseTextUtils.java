/*
 * Normalizes Vietnamese text and pulls parts out of recording file names. removeAccents lowercases
 * and trims a string, maps each accented vowel and đ to its plain letter from the variant tables,
 * and collapses runs of spaces. extractLabel strips the extension and then the longest known title
 * prefix, built in or supplied by LicenseHelper, to get a contact label, while extractNumber finds
 * the longest digit run. The methods are static and share only the constant tables.
 */
package com.zensalin.callrecorder.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VietnameseTextUtils {

    /**
     * Each table starts with a plain lowercase letter followed by its accented forms; only
     * lowercase forms are listed, so callers rely on the lowercasing in removeAccents.
     */
    private static final char[] aVariants = new char[]{'a', 'à', 'á', 'ả', 'ã', 'ạ', 'ă', 'ằ', 'ắ', 'ẳ', 'ẵ', 'ặ', 'â', 'ầ', 'ấ', 'ẩ', 'ẫ', 'ậ'};
    private static final char[] eVariants = new char[]{'e', 'è', 'é', 'ẻ', 'ẽ', 'ẹ', 'ê', 'ề', 'ế', 'ể', 'ễ', 'ệ'};
    private static final char[] iVariants = new char[]{'i', 'ì', 'í', 'ỉ', 'ĩ', 'ị'};
    private static final char[] oVariants = new char[]{'o', 'ò', 'ó', 'ỏ', 'õ', 'ọ', 'ô', 'ồ', 'ố', 'ổ', 'ỗ', 'ộ', 'ơ', 'ờ', 'ớ', 'ở', 'ỡ', 'ợ'};
    private static final char[] uVariants = new char[]{'u', 'ù', 'ú', 'ủ', 'ũ', 'ụ', 'ư', 'ừ', 'ứ', 'ử', 'ữ', 'ự'};
    private static final char[] yVariants = new char[]{'y', 'ỳ', 'ý', 'ỷ', 'ỹ', 'ỵ'};
    private static final char[] dVariants = new char[]{'d', 'đ'};
    /**
     * Title prefixes in several languages that may start a recording's file name; shorter ones
     * such as "Call" still match when the longer ones do not.
     */
    private static final String[] callTitles = new String[]{"Call recording", "Записване на повикване", "Anruf aufnehmen",
            "ضبط تماس", "Enregistrement d'appel", "Registrazione chiamata", "通話記録", "Запись вызовов",
            "\u0e01\u0e32\u0e23\u200b\u0e1a\u0e31\u0e19\u0e17\u0e36\u0e01\u200b\u0e01\u0e32\u0e23\u200b\u0e42\u0e17\u0e23",
            "Ghi âm cuộc gọi", "通话录音", "通話錄音", "Call", "Gọi"};

    public static String removeAccents(String source) {
        if (source == null || source.length() < 1) return "";
        source = source.toLowerCase().trim();
        char[] original = source.toCharArray();
        for (int i = 0, length = original.length; i < length; i++) {
            for (int k = 0; k < aVariants.length; k++) {
                if (original[i] == aVariants[k]) {
                    original[i] = 'a';
                    break;
                }
            }
            for (int k = 0; k < eVariants.length; k++) {
                if (original[i] == eVariants[k]) {
                    original[i] = 'e';
                    break;
                }
            }
            for (int k = 0; k < iVariants.length; k++) {
                if (original[i] == iVariants[k]) {
                    original[i] = 'i';
                    break;
                }
            }
            for (int k = 0; k < oVariants.length; k++) {
                if (original[i] == oVariants[k]) {
                    original[i] = 'o';
                    break;
                }
            }
            for (int k = 0; k < uVariants.length; k++) {
                if (original[i] == uVariants[k]) {
                    original[i] = 'u';
                    break;
                }
            }
            for (int k = 0; k < yVariants.length; k++) {
                if (original[i] == yVariants[k]) {
                    original[i] = 'y';
                    break;
                }
            }
            for (int k = 0; k < dVariants.length; k++) {
                if (original[i] == dVariants[k]) {
                    original[i] = 'd';
                    break;
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < original.length; i++) {
            // A space is kept only when the previous character is not a space, so "Gọi   Anh"
            // becomes "goi anh"; the trim above means index 0 is never a space.
            if (original[i] != ' ' || (i > 0 && original[i - 1] != ' ')) {
                stringBuilder.append(original[i]);
            }
        }
        return stringBuilder.toString();
    }

    public static String extractLabel(String filename) {
        if (filename == null) return "";

        // Drops the last dot-separated segment and its dot, e.g. "Call recording_John_123.mp3"
        // becomes "Call recording_John_123". A name without a dot is returned as it is.
        String[] es = filename.split("\\.");
        if (es.length > 1) {
            filename = filename.substring(0, filename.length() - es[es.length - 1].length() - 1);
        } else {
            return filename;
        }

        // Only the prefix tests use this lowercased copy; the label returned keeps the file name's
        // own case.
        String er = filename.toLowerCase(Locale.US);

        ArrayList<String> list = new ArrayList<>(Arrays.asList(callTitles));
        String[] s = LicenseHelper.getPrefixFileNames();
        if (s != null && s.length > 0) {
            list.addAll(Arrays.asList(s));
        }
        // Sorting longest first makes "Call recording" win over "Call", which would otherwise
        // leave "recording" as the label.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.length() - lhs.length();
            }
        });
        for (String it : list) {
            String pr = it.toLowerCase(Locale.US).trim();
            if (er.startsWith(pr)) {
                // Worked example: "Call recording_John_123" loses the 14-character prefix, the
                // leading underscore is dropped, and the part before the next underscore, "John",
                // is returned.
                filename = filename.substring(pr.length()).trim();
                if (filename.startsWith("_")) {
                    filename = filename.substring(1);
                }
                String[] rs = filename.split("_");
                // A rest made only of underscores splits to an empty array, and the loop goes on
                // to the next prefix; with no match the name without its extension is returned.
                if (rs.length > 0) {
                    filename = rs[0].trim();
                    return filename;
                }
            }
        }
        return filename;
    }

    /**
     * The longest run of digits in the text (a number in a recording's file name), or null when it
     * has none of three digits or more.
     */
    public static String extractNumber(String text) {
        String longest = null;
        // Only a strictly longer run replaces the kept one, so ties keep the first: "12 4567 8901"
        // gives "4567".
        Matcher matcher = Pattern.compile("[0-9]{3,}").matcher(text);
        while (matcher.find()) {
            if (longest == null || matcher.group().length() > longest.length()) {
                longest = matcher.group();
            }
        }
        return longest;
    }
}
