package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This broadcast receiver will receive a broadcast when it is
 * time to start downloading the newest edition. The actual downloading
 * starts when the DownloadService is started in here.
 *
 */
public class AutoDownloadReceiver extends WakefulBroadcastReceiver {

    /**
     * The tag for the log.
     */
    private static final String TAG = AutoDownloadReceiver.class.getSimpleName();

    /**
     * The seconds in a day.
     */
    public static final int SECONDS_IN_A_DAY = 24 * 60 * 60;

    /**
     * The hour at which the auto download should start.
     * This is in 24H format and is in local time.
     */
    public static final int[] HOURS = { 0, 1, 2, 3, 4, 5, 6 }; // Multiple hours at which the download starts, between midnight and early morning

    /**
     * The action that is used when starting the auto download.
     */
    public static final String AUTO_DOWNLOAD = "com.velrotor.reader.AUTO_DOWNLOAD";

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context receiverContext, Intent intent) {
        // The application context is kept for the background work because the receiver context
        // must not be held after onReceive returns.
        final Context context = receiverContext.getApplicationContext();

        L.d(TAG, "onReceive with intent " + intent.toString());

        // Create and setup wake locks etc
        final PowerManager.WakeLock wakeLock = createPartialWakeLock(receiverContext);
        // The wake lock times out after one hour even if onPostExecute never releases it.
        wakeLock.acquire(TimeUnit.HOURS.toMillis(1));
        final WifiManager.WifiLock wifiLock = createWifiLock(receiverContext);
        wifiLock.acquire();

        // Clear space
        if (context.getResources().getBoolean(R.bool.auto_delete_enable)) {
            // Cleanup runs on the shared executor, alongside the download task, and does not wait
            // for it.
            AsyncTask.execute(new AutoDelete(context));
        }

        // Start a final task which will send the intent
        new AsyncTask<Void, Void, Boolean>() {

            /* (non-Javadoc)
             * @see android.os.AsyncTask#doInBackground(Params[])
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean issueDownloading = false;
                // Make sure we have an open Wifi connection, unless prevented
                boolean isAnyNetworkAvailable = NetworksUtility.isNetworkAvailable();
                int networkType = NetworksUtility.getConnectionType();
                // Waiting is skipped when a WiFi or ethernet connection is already up.
                if (!(isAnyNetworkAvailable && (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET))
                        && !NetworksUtility.isWifiConnected()) {
                    L.d(TAG, "Waiting for WiFi.");
                    // This waits up to 5000 ms for WiFi, then falls back to a wait under a full
                    // wake lock that may turn the screen on.
                    boolean connected = NetworksUtility.waitForWifi(5000);
                    if (!connected) {
                    	L.d(TAG, "No WiFi connection, trying with full wake lock!");
                    	NetworksUtility.waitForWifiWithFullWakeLock(context);
                    }
                }

                // Check the connection again
                networkType = NetworksUtility.getConnectionType();
                // A mobile connection is used only when the user has allowed downloads on mobile
                // networks; any other connected network type is accepted.
                if (!(NetworksUtility.isNetworkAvailable() && (networkType != ConnectivityManager.TYPE_MOBILE || ReaderPreferenceUtilities.getPreferenceBoolean("download_on_mobile_network")))) {
                    L.d(TAG, "Not network for auto download, connection type = " + networkType);
                } else {
                    // Get the newest product
                    try {
                        // The first provisional is taken as the newest; an empty list has none.
                        List<Provisional> provisionals = Provisional.getProvisionals();
                        Provisional provisional = provisionals.isEmpty() ? null : provisionals.get(0);
                        if (provisional != null && isProvisionalFromToday(provisional)) {
                            L.d(TAG, "Starting auto download of provisional " + provisional);
                            issueDownloading = startDownload(provisional);
                        }
                    } catch (IOException e) {
                        L.e(TAG, e.getMessage(), e);
                    }
                }
                return issueDownloading;
            }

            @Override
            protected void onPostExecute(Boolean issueDownloading) {
                // Start the download service if needed
                Intent checkDownloadsIntent = new Intent(Application.getAppContext(), DownloadService.class);
                // The download service is started even when nothing was issued, so it can check
                // for pending downloads.
                startWakefulService(context, checkDownloadsIntent);

                // And we are done for now. Restart the alarm if needed.
                startAlarm(context, issueDownloading);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }.execute();
    }

    /**
     * Returns a partial wake lock.
     * @param context The current context
     * @return The wake lock.
     */
    public static PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    /**
     * Returns a wifi lock.
     * @param context The current context.
     * @return A wifi lock.
     */
    public static WifiManager.WifiLock createWifiLock(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL_HIGH_PERF exists only from API 12, so older devices fall back to
        // WIFI_MODE_FULL.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG) : wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
    }

    /**
     * Manually starts the download of the newest provisional.
     * @param provisional The provisional for which to start the download
     * @return True if the download was started.
     */
    private boolean startDownload(Provisional provisional) {
        AuthenticateResponse response;
        try {
            response = Authenticate.authenticate(provisional);
            if (response != null && response.getError() == null) {
                DownloadManager downloadManager = new DownloadManager();
                if (downloadManager.startDownload(provisional, response, true)) {
                    return true;
                }
                L.e(TAG, "Could not start auto download of provisional " + provisional.toString());
            } else {
                L.e(TAG, "Could not start auto download: " + (response != null ? response.getError() : "null"));
            }
        } catch (IOException e) {
            L.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns true if the provisional published date is from today.
     * @param provisional The current provisional.
     * @return True if published today.
     */
    private boolean isProvisionalFromToday(Provisional provisional) {
        Calendar published = DateHelper.convertYYYYMMDD2Date(provisional.getPublished());
        // Move the time of the published date to late in the evening of that day
        published.set(Calendar.HOUR, 23);
        published.set(Calendar.MINUTE, 1);
        published.set(Calendar.SECOND, 0);
        published.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return now.before(published);
    }

    /**
     * Schedules the next auto download alarm.
     * @param issueDownloading True if we issued the download service which performs the actual download.
     */
    private void startAlarm(Context context, boolean issueDownloading) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = calculateNextTimeToStartAlarm(context, issueDownloading);
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, createPendingIntent(context));
    }

    /**
     * Calculates at what time the next auto download alarm should go off.
     * @param context The current context.
     * @param issueStartedDownloading True if we issued a new download.
     * @return The time to start the alarm in millis.
     */
    private long calculateNextTimeToStartAlarm(Context context, boolean issueStartedDownloading) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int now = calendar.get(Calendar.HOUR_OF_DAY);
        int nextAlarmTime = HOURS[0];
        for (int time : HOURS) {
            // This takes the first slot later than the current hour. For example, at 03:40 the
            // next slot is 4; from 06:00 onward it wraps to HOURS[0].
            if (now < time) {
                nextAlarmTime = time;
                break;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, nextAlarmTime);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // After a wrap, or once a download was issued, the next attempt is midnight of the next
        // day. For example, at 02:15 with a download, the alarm goes off at 00:00 the next day, 24
        // hours ahead.
        if (nextAlarmTime == HOURS[0] || issueStartedDownloading) {
            calendar.set(Calendar.HOUR_OF_DAY, HOURS[0]);
            calendar.add(Calendar.SECOND, SECONDS_IN_A_DAY);
        }
        SimpleDateFormat format = new SimpleDateFormat(context.getString(R.string.datetime));
        L.d(TAG, context.getString(R.string.log_debug_auto_download_alarm_time, format.format(calendar.getTime())));
        return calendar.getTimeInMillis();
    }

    /**
     * Creates a pending intent used to start the alarm.
     * @param context The current context
     * @return The current pending intent.
     */
    private static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, AutoDownloadReceiver.class);
        intent.setAction(AUTO_DOWNLOAD);
        // FLAG_UPDATE_CURRENT reuses the same intent so a new alarm is not created every time.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the alarm to handle the auto download of newest edition.
     * @param context The current context.
     */
    public AutoDownloadReceiver(Context context) {
        // This constructor only schedules the alarm, and only when auto download is switched on.
        boolean autoDownloadSwitch = ReaderPreferenceUtilities.getPreferenceBoolean(
                "com.velrotor.reader.use_auto_download",
                context.getResources().getBoolean(R.bool.auto_download_default_value));
        if (autoDownloadSwitch) {
            startAlarm(context, false);
        }
    }

    /**
     * Creates a new AutoDownloadReceiver. This constructor is only here
     * to satisfy the OS requirement to have an empty constructor.
     */
    @SuppressWarnings("nls")
    public AutoDownloadReceiver() {
        // The system creates the receiver through this no-argument constructor.
        super();
    }

    /**
     * Cancels the auto download alarm.
     * @param context The current context.
     */
    public static void cancelAlarms(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createPendingIntent(context));
    }

}
