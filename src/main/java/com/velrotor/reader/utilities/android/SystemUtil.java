/*
 * Device checks and setup calls: heap limits compared with integer resources, Google Play services
 * availability, the platform level for clip paths, the device's ANDROID_ID and a strict mode
 * setup. No state is kept between calls.
 */
package com.velrotor.reader.utilities.android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;

public class SystemUtil {

    private final static String TAG = SystemUtil.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * maxMemory is in bytes, so the heap resources are byte counts. A big screen counts as low
     * memory at or below small_heap. Any device counts as low memory below very_small_heap, with
     * that bound exclusive.
     */
    public static boolean hasLowMemory(Context context) {
        // big screens need more memory, so they get a higher limit than other devices
        final boolean bigScreenWithSmallHeap =
                Screen.isBigScreen() &&
                        Runtime.getRuntime().maxMemory() <=
                                context.getResources().getInteger(R.integer.small_heap);

        return  (bigScreenWithSmallHeap ||
                Runtime.getRuntime().maxMemory() < context.getResources().getInteger(R.integer.very_small_heap));
    }

    /**
     * Also true when the heap equals large_heap exactly, because the comparison is inclusive.
     */
    public static boolean isBelowLargeHeap() {
        return (Runtime.getRuntime().maxMemory() <=
                Application.getAppContext().getResources().getInteger(R.integer.large_heap));
    }

    /**
     * Returns true only on SUCCESS. For a recoverable status it shows the resolution dialog, whose
     * result returns to the activity with request code 9000; otherwise it logs. Either way it then
     * returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                L.i(TAG, "Play Services not available.");
            }
            return false;
        }
        return true;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(Application.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasClipPathSupport() {
        // Reports support from API level 18 (JELLY_BEAN_MR2) upward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * The thread policy covers only the calling thread and logs disk and network access there. The
     * VM policy logs leaked SQLite and closeable objects and then ends the process.
     */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()   // or .detectAll() for all detectable problems
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());
    }
}
