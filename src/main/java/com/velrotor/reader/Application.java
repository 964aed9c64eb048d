/*
 * Holds process-wide state for the reader app and runs its start-up once per process. onCreate
 * first stores the instance in sInstance, which most of the static getters below read. It then
 * sets the debug log flag, installs leak watching, makes sure a unique device id is stored and
 * adds the configured trackers. Finally it installs the crash handler, sends earlier crash reports
 * on a pool thread and registers for cloud messaging when needed. The getters that read sInstance
 * only work once onCreate has run; isDebug alone returns false before that.
 */
package com.velrotor.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.tns.TNSTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.statistic.GoogleTagManagerTracker;

import java.util.UUID;

/**
 * The app's process-wide state: the application context, version data and the one-time set-up
 * of the device id, trackers and crash handler.
 */
public class Application extends android.app.Application {

    private static final String TAG = Application.class.getSimpleName();

    public static final String PREFERENCE_UNIQUE_ID = ReaderPreferences.PREF_UNIQUE_ID;

    /**
     * Set once in onCreate and never cleared. It is null until then, which isDebug checks for and
     * the other getters do not.
     */
    private static Application sInstance;

    private RefWatcher mRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that isDebug on the next line, and any static getter
        // used later in start-up, sees this instance.
        sInstance = this;
        L.debug = isDebug();
        mRefWatcher = LeakCanary.install(this);

        // A random UUID is stored only when no id is stored yet, so later launches keep the same
        // id.
        if (ReaderPreferenceUtilities.getPreferencesString(PREFERENCE_UNIQUE_ID).isEmpty()) {
            ReaderPreferenceUtilities.setPreferenceValue(PREFERENCE_UNIQUE_ID, UUID.randomUUID().toString());
        }

        // Each tracker is added only when its resource string is configured. Google Analytics also
        // needs its preference, which counts as on when it was never set.
        if (!getString(R.string.google_analytics_property_id).isEmpty()
                && ReaderPreferenceUtilities.getPreferenceBoolean(ReaderPreferences.GOOGLE_ANALYTICS_ENABLED, true)) {
            TrackingUtilities.getTracker().addTracker(GoogleTagManagerTracker.getInstance());
        }
        if (!getString(R.string.tns_site).isEmpty()) {
            TrackingUtilities.getTracker().addTracker(TNSTracker.getInstance());
        }

        ReaderExceptionHandler.setExceptionHandler(this);
        sendPendingCrashReports();

        // Registration runs only when cloud messaging is on and no registration id is stored yet,
        // so a registered device is not registered again. When the preference was never set, its
        // default comes from a boolean resource.
        if (ReaderPreferenceUtilities.getPreferenceBoolean(ReaderPreferences.GOOGLE_CLOUD_MESSAGING_ENABLED,
                getResources().getBoolean(R.bool.google_cloud_messaging_default_value))
                && CloudMessagingUtilities.getRegistrationId(this).isEmpty()) {
            CloudMessagingUtilities.register(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The app's last screen went to the background
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            ApplicationTrackerHelper.getInstance().applicationStopped();
        }
    }

    private void sendPendingCrashReports() {
        // All four strings are built here on the main thread and then handed to a thread-pool
        // task, which passes them to sendPendingMessages together with the path under the cache
        // directory.
        final String localPath = getCacheDir().getAbsolutePath() + getString(R.string.local_error);
        final String url = getString(R.string.url_crash_upload);
        // Gives "MANUFACTURER MODEL Android RELEASE" from the Build fields, and the version below
        // gives "packageName versionName".
        final String deviceInformation = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        final String version = getPackageName() + " " + getVersionName();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ReaderExceptionHandler.sendPendingMessages(localPath, url, deviceInformation, version);
            }
        });
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static RefWatcher getRefWatcher(Context context) {
        // Casts the application context, so this class must be the app's Application. It returns
        // the watcher installed in onCreate.
        return ((Application) context.getApplicationContext()).mRefWatcher;
    }

    /**
     * On NameNotFoundException a blank PackageInfo is returned instead of throwing, so
     * getVersionName then gives null and getVersionCode gives 0.
     */
    private static PackageInfo getPackageInfo() {
        try {
            return sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "Own package not found", e);
            return new PackageInfo();
        }
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    /** True when the app is configured for debugging (logging, debug overrides). */
    public static boolean isDebug() {
        return sInstance != null && sInstance.getResources().getBoolean(R.bool.debug);
    }

    /** True for a debuggable build. */
    public static boolean isDebugBuildType() {
        // Reads the debuggable flag of the installed app, whereas isDebug reads a resource. It
        // needs onCreate to have run.
        return (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** True for the generic wrapper (preview) app that shows any customer's content. */
    public static boolean isWrapper() {
        return sInstance.getResources().getBoolean(R.bool.is_wrapper);
    }
}
