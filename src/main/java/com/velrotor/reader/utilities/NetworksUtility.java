package com.velrotor.reader.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.velrotor.reader.Application;

public final class NetworksUtility {

    private static final String TAG = NetworksUtility.class.getSimpleName();

    private NetworksUtility() {
    }

    /**
     * Returns true if any network is available.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
        boolean networkAvailable = false;

        // Stays true once any entry is connected. Null entries are skipped, and an empty array
        // gives false.
        for (NetworkInfo info : networkInfo) {
            networkAvailable = (info != null && info.isConnected()) || networkAvailable;
        }
        return networkAvailable;
    }

    /**
     * Returns true if no network connection is available.
     */
    public static boolean noNetworkAvailable() {
        return !isNetworkAvailable();
    }

    /**
     * Retrieves the type of the active connection.
     *
     * @return The type of the active connection (i.e. MOBILE or WIFI). Or
     * -1 if there is no connected network
     */
    public static int getConnectionType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The type is one of the ConnectivityManager TYPE_ constants. -1 covers both cases: no
        // active network, and an active one that is not connected yet.
        return (networkInfo != null && networkInfo.isConnected()) ? networkInfo.getType() : -1;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) Application.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = null;

        if (manager != null) {
            wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        // A missing manager or a missing WiFi entry both count as not connected.
        return wifi == null ? false : wifi.isConnected();
    }

    /**
     * Requires the WAKE_LOCK permission.
     *
     * @param context context in which to retrieve PowerManager.
     * @return whether or not a Wifi connection was established.
     */
    public static boolean waitForWifiWithFullWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock((
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);

        // Make sure the wake lock is released after an attempt to wait.
        try {
            wl.acquire();

            // Polls up to ten times, 2000 ms apart, so the screen can be kept on for about 20
            // seconds while waiting.
            if (waitForWifi(2000)) {
                return true;
            } else {
                L.d(TAG, "No WiFi connection!");
                return false;
            }
        } finally {
            // Release only a lock that is held. Releasing a lock that was never acquired would
            // throw.
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    public static boolean waitForWifi(int sleepBetweenChecksMillis) {
        int retryCount = 10;

        // Ten checks at most. An interrupted sleep is logged and still uses up one check.
        while (retryCount > 0 && !NetworksUtility.isWifiConnected()) {
            try {
                Thread.sleep(sleepBetweenChecksMillis);
            } catch (InterruptedException e) {
                L.e(TAG, e.getMessage(), e);
            }
            retryCount--;
        }

        // True only if WiFi was seen connected on one of the ten checks.
        return retryCount > 0;
    }
}
