/*
 * Date and time helpers for parsing, formatting and day labels shown in the UI. Day boundaries
 * come from getStartOfDay, which takes a timestamp back to local midnight in the device's default
 * time zone. The label methods compare a time against those boundaries to pick a "today",
 * "yesterday" or "tomorrow" string resource and otherwise format the date, some in the saved app
 * locale. Every method builds a new formatter on each call, so no formatter is shared between
 * calls.
 */
package com.zensalin.callrecorder.utils;

import android.content.Context;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.LanguagePrefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Returns null when the text does not match the pattern, so callers must check the result.
     */
    public static Date parseIsoDateTime(String dateTimeString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        Date date = null;
        try {
            date = df.parse(dateTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Subtracts the hours, minutes, seconds and milliseconds already elapsed in the local day; at
     * 09:30:15.250 it removes 34,215,250 ms.
     */
    public static long getStartOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        int ms = calendar.get(Calendar.MILLISECOND);
        long temp = toMillis(h, m, s);
        return time - temp - ms;
    }

    /**
     * The sum is computed in int before being widened to long, so it stays correct only up to 596
     * hours; 24 hours gives 86,400,000.
     */
    public static long toMillis(int hour, int minute, int second) {
        return (hour * 60 * 60 + minute * 60 + second) * 1000;
    }

    public static Date parseDisplayDateTime(String dateTimeString) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            return df.parse(dateTimeString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCurrentDateTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    /**
     * Each label covers one whole day from a local-midnight boundary, and times outside tomorrow,
     * today and yesterday fall through to a weekday and date.
     */
    public static String getRelativeDayLabel(Context context, long time) {
        final long ONE_DAY = toMillis(24, 0, 0);
        long currentStartOfDay = getStartOfDay(System.currentTimeMillis());
        long nextStartOfDay = currentStartOfDay + ONE_DAY;
        long yesterdayStartOfDay = currentStartOfDay - ONE_DAY;
        if (time >= nextStartOfDay && time < (nextStartOfDay + ONE_DAY)) {
            return context.getString(R.string.tomorrow);
        }
        if (time >= currentStartOfDay && time < nextStartOfDay) {
            return context.getString(R.string.today);
        }
        if (time >= yesterdayStartOfDay && time < currentStartOfDay) {
            return context.getString(R.string.yesterday);
        }
        // Weekday and month names follow the locale saved in the app's language preferences rather
        // than the device default.
        SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEEE", LanguagePrefs.getSavedLocale(context));
        Date date = new Date(time);
        String dayOfWeek = dayOfWeekFormat.format(date);
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd-MMM-yyyy", LanguagePrefs.getSavedLocale(context));
        return dayOfWeek.concat(" ").concat(shortDateFormat.format(date));
    }

    /**
     * Any time at or after today's start, including a future time, is labelled today.
     */
    public static String getShortDateLabel(Context context, long time) {
        long currentTime = System.currentTimeMillis();
        long currentStartOfDay = getStartOfDay(currentTime);
        if (time >= currentStartOfDay) {
            return context.getString(R.string.today);
        }
        // Yesterday's start is found by going back 24 hours from now and taking that moment's
        // local midnight.
        long yesterday = currentTime - toMillis(24, 0, 0);
        long yesterdayStartOfDay = getStartOfDay(yesterday);
        if (time >= yesterdayStartOfDay) {
            return context.getString(R.string.yesterday);
        }
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yyyy", LanguagePrefs.getSavedLocale(context));
        Date date = new Date(time);
        return shortDateFormat.format(date);
    }

    public static String getDateLabelShortYear(Context context, long time) {
        long currentTime = System.currentTimeMillis();
        long currentStartOfDay = getStartOfDay(currentTime);
        if (time >= currentStartOfDay) {
            return context.getString(R.string.today);
        }
        long yesterday = currentTime - toMillis(24, 0, 0);
        long yesterdayStartOfDay = getStartOfDay(yesterday);
        if (time >= yesterdayStartOfDay) {
            return context.getString(R.string.yesterday);
        }
        // Unlike getShortDateLabel, this formatter uses the default locale and a two-digit year.
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("dd/MM/yy");
        Date date = new Date(time);
        return shortDateFormat.format(date);
    }

    public static String formatTime(long time, boolean is12Format) {
        SimpleDateFormat defaultTimeFormat = new SimpleDateFormat("HH:mm:ss");
        // The 12-hour pattern adds an AM/PM marker taken from the default locale.
        SimpleDateFormat timeFormat = is12Format ? new SimpleDateFormat("hh:mm:ss a") : defaultTimeFormat;
        Date date = new Date(time);
        return timeFormat.format(date);
    }

    /**
     * Ads show once the launch date has passed.
     */
    public static boolean shouldShowAds() {
        return isExpired();
    }

    /**
     * Returns true when the current time is past the start of the fixed date parsed below, in the
     * default time zone; if parsing fails it also returns true.
     */
    public static boolean isExpired() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = dateFormat.parse("2018-02-25");
            return System.currentTimeMillis() > date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Takes a count of seconds; minutes are not wrapped into hours, so 125 gives 02:05(s) and 3700
     * gives 61:40(s), and a negative count gives an empty string.
     */
    public static String formatDuration(int total) {
        if (total < 0) {
            return "";
        }
        int minute = total / 60;
        int second = total % 60;
        String result = minute < 10 ? "0" + minute : minute + "";
        result += second < 10 ? ":0" + second : ":" + second;
        return result.concat("(s)");
    }

    public static String formatDate(Context context, long date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", LanguagePrefs.getSavedLocale(context));
        return dateFormat.format(new Date(date));
    }

    public static String formatDate(long date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(new Date(date));
    }

    public static String formatDateTime(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(date);
    }
}
