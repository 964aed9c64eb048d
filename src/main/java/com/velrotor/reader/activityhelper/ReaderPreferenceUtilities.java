/*
 * Reads and writes typed values in one private shared-preferences file through static calls, so
 * callers need no Context of their own. Each call looks the file up again from the application
 * context. When a key is absent, the one-argument getters fall back to an empty string, false or
 * 0L.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

/**
 * Static access to the app's shared preferences file {@code reader_preferences}.
 */
public final class ReaderPreferenceUtilities {

    public static final String PREFERENCES = "reader_preferences";

    /**
     * Private because the class only holds static helpers and is never instantiated.
     */
    private ReaderPreferenceUtilities() {
    }

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app; it is reached through the
        // application context, which outlives any activity.
        return Application.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getPreferencesString(String key) {
        return getPreferencesString(key, "");
    }

    public static String getPreferencesString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getPreferenceBoolean(String key) {
        return getPreferenceBoolean(key, false);
    }

    public static boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static int getPreferencesInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getPreferencesLong(String key) {
        return getPreferencesLong(key, 0L);
    }

    public static long getPreferencesLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void setPreferenceValue(String key, String value) {
        // commit writes to storage before returning, so the value is on disk once this call ends.
        getPreferences().edit().putString(key, value).commit();
    }

    public static void setPreferenceValue(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static void setPreferenceValue(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void setPreferenceValue(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void applyPreferenceValue(String key, boolean value) {
        // Unlike setPreferenceValue, apply changes the in-memory value at once and writes to
        // storage in the background, so the caller is not blocked.
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
