package com.zensalin.callrecorder.utils;

/**
 * Phone-number and contact helpers.
 */
public class ContactUtils {

    /**
     * True for a dialable number: digits with an optional leading +, at least three digits, once
     * spaces, dashes, dots and brackets are left out.
     */
    public static boolean isValidPhoneNumber(String number) {
        return number != null && number.replaceAll("[\\s\\-.()]", "").matches("\\+?[0-9]{3,}");
    }
}
