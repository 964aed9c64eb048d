package com.velrotor.reader.utilities;

import android.provider.Settings;
import android.text.TextUtils;


import com.velrotor.reader.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date conversions. Dates are exchanged as {@code yyyy-MM-dd} strings, which sort in date order.
 */
public final class DateHelper {

    private static final String TAG = DateHelper.class.getSimpleName();

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    /**
     * Compares greater than any yyyy-MM-dd string, so it can serve as an open end date.
     */
    private static final String MAX_DATE = "9999-12-31";

    private DateHelper() {
    }

    /** A date string that sorts after every real date. */
    public static String max() {
        return MAX_DATE;
    }

    public static String getTodaysDate() {
        return getDateString(0);
    }

    public static String getTomorrowsDate() {
        return getDateString(1);
    }

    public static String getYesterdaysDate() {
        return getDateString(-1);
    }

    /**
     * Calendar.add rolls over month and year ends. Locale.US keeps the digits ASCII on every
     * device.
     */
    private static String getDateString(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat(YYYY_MM_DD, Locale.US).format(calendar.getTime());
    }

    /** The current time, usable in a file name. */
    public static String getCurrentTimeString() {
        // Contains no colons or slashes, so it is usable in file names. Uses the device's time
        // zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime());
    }

    /** The date format chosen in the system settings; null or empty when none was chosen. */
    public static String getUserSelectedDateFormat() {
        return Settings.System.getString(Application.getAppContext().getContentResolver(), Settings.System.DATE_FORMAT);
    }

    /** Reformats a date; returns "" if it does not match {@code fromPattern}. */
    public static String formatDate(String date, String fromPattern, String toPattern) {
        return formatDate(date, fromPattern, toPattern, Locale.getDefault());
    }

    /**
     * The input is parsed with Locale.US so that English month names are read the same way on
     * every device. Only the output uses the given locale.
     */
    private static String formatDate(String date, String fromPattern, String toPattern, Locale locale) {
        try {
            return new SimpleDateFormat(toPattern, locale)
                    .format(new SimpleDateFormat(fromPattern, Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            L.d(TAG, "Unable to format date " + date, e);
            return "";
        }
    }

    public static String convertYYYYMMDD2Format(String date, String pattern) {
        return formatDate(date, YYYY_MM_DD, pattern);
    }

    /** As {@link #convertYYYYMMDD2Format(String, String)}, in the given locale ("" for the default). */
    public static String convertYYYYMMDD2Format(String date, String pattern, String locale) {
        // Locale.forLanguageTag needs hyphens, so "de_AT" becomes "de-AT".
        Locale outLocale = TextUtils.isEmpty(locale) ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
        return formatDate(date, YYYY_MM_DD, pattern, outLocale);
    }

    /** The start of the given day, or of today if the date cannot be read. */
    public static Calendar convertYYYYMMDD2Date(String date) {
        // If parsing fails the calendar keeps the current time, which is then cut back to the
        // start of today.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(YYYY_MM_DD, Locale.US).parse(date));
        } catch (ParseException | NullPointerException e) {
            L.d(TAG, "Unable to read date " + date, e);
        }
        // HOUR_OF_DAY, not HOUR, so that afternoon times are cleared as well.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
