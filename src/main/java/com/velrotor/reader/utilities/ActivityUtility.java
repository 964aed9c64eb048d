package com.velrotor.reader.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.velrotor.reader.Application;
import com.velrotor.reader.ui.KioskActivity;

/**
 * Helpers for activities: start intents, saved-state/extra lookups and the action bar.
 */
public final class ActivityUtility {

    private ActivityUtility() {
    }

    /** An intent for the app's start screen, the kiosk. */
    public static Intent getMainActivityIntent() {
        // Built on the application context. A caller that starts it from outside an activity must
        // add FLAG_ACTIVITY_NEW_TASK.
        return new Intent(Application.getAppContext(), KioskActivity.class);
    }

    /** The value under key from the saved state, else from the intent extras, else null. */
    public static <T> T get(Intent intent, Bundle savedInstanceState, String key) {
        return get(intent, savedInstanceState, key, null);
    }

    /** The value under key from the saved state, else from the intent extras, else defaultValue. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Intent intent, Bundle savedInstanceState, String key, T defaultValue) {
        // The saved state wins over the extras, so a value saved before a recreation replaces the
        // one the activity was launched with.
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            // The cast is unchecked. A wrong T fails with a ClassCastException where the caller
            // assigns the result, not here.
            return (T) savedInstanceState.get(key);
        }
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(key)) {
            return (T) intent.getExtras().get(key);
        }
        return defaultValue;
    }

    /** Must be called before setContentView. */
    public static void addIndeterminateProgress(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    public static void removeActionBar(Activity activity) {
        setActionBarVisibility(activity, false);
    }

    public static void setActionBarVisibility(Activity activity, boolean visible) {
        // An AppCompatActivity's bar is reached through the support library, other activities use
        // the platform bar. If there is no bar, nothing happens.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (visible) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        } else if (activity.getActionBar() != null) {
            if (visible) {
                activity.getActionBar().show();
            } else {
                activity.getActionBar().hide();
            }
        }
    }
}
