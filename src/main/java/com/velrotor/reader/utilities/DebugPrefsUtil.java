/*
 * Each public boolean switch pairs one key constant with one boolean resource through getBoolean.
 * The auth provider and analytics id are strings that are compared against DEFAULT instead.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

/**
 * Switches that a debug build may override in the {@code debug_preferences} file; otherwise the
 * values come from the resources.
 */
public final class DebugPrefsUtil {

    public static final String PREFERENCES = "debug_preferences";
    /**
     * The stored string that means no override; it is also the fallback when a key was never
     * written.
     */
    public static final String DEFAULT = "DEFAULT";

    public static final String AUTH_PROVIDER = "auth_provider";
    public static final String ANALYTICS_ID = "analytics_id";
    public static final String ARCHIVE_ENABLED = "archive_enabled";
    public static final String ARCHIVE_SEARCH_ENABLED = "archive_search_enabled";
    public static final String ARCHIVE_ALL_FOLDERS_ENABLED = "archive_shows_provisionals_from_all_folders";
    public static final String WEBP_SUPPORT_ENABLED = "webp_support_enabled";
    public static final String DYNAMIC_STAGE_ENABLED = "dynamic_stage_enabled";

    private DebugPrefsUtil() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Reads the resource first, so the same default serves both branches. For example, with
     * archive_enabled false in the resources and true stored, a debug build returns true and a
     * release build returns false.
     */
    private static boolean getBoolean(String key, int defaultRes) {
        Context context = Application.getAppContext();
        boolean defaultValue = context.getResources().getBoolean(defaultRes);
        return Application.isDebug() ? getPreferences(context).getBoolean(key, defaultValue) : defaultValue;
    }

    public static boolean isAuthProvider(Context context, String name) {
        // Outside debug builds this is always false. When nothing is stored the value read is
        // DEFAULT, so no provider matches unless name itself is "DEFAULT".
        return Application.isDebug() && name.equals(getPreferences(context).getString(AUTH_PROVIDER, DEFAULT));
    }

    /** The analytics id to use instead of the configured one, or {@link #DEFAULT} for none. */
    public static String getAnalyticsId() {
        return Application.isDebug() ? getPreferences(Application.getAppContext()).getString(ANALYTICS_ID, DEFAULT) : DEFAULT;
    }

    public static boolean isArchiveEnabled() {
        return getBoolean(ARCHIVE_ENABLED, R.bool.archive_enabled);
    }

    public static boolean isArchiveSearchEnabled() {
        return getBoolean(ARCHIVE_SEARCH_ENABLED, R.bool.archive_search_enabled);
    }

    public static boolean isArchiveShowsProvisionalsFromAllFoldersEnabled() {
        return getBoolean(ARCHIVE_ALL_FOLDERS_ENABLED, R.bool.archive_shows_provisionals_from_all_folders);
    }

    public static boolean isWebpSupportEnabled() {
        return getBoolean(WEBP_SUPPORT_ENABLED, R.bool.webp_support_enabled);
    }

    public static boolean isDynamicStageEnabled() {
        return getBoolean(DYNAMIC_STAGE_ENABLED, R.bool.dynamic_stage_enabled);
    }
}
