package com.velrotor.reader.model.network;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.velrotor.reader.utilities.L;

/**
 * Runs the pending catalog downloads of the {@link DownloadManager} one after another, and then
 * releases the wake lock of the intent that the AutoDownloadReceiver may have handed over.
 */
public class DownloadService extends IntentService {

    private static final String TAG = DownloadService.class.getSimpleName();

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(TAG, "Processing pending downloads");
        try {
            // IntentService handles one intent at a time on its worker thread, so runs never
            // overlap; a later start waits for this run.
            new DownloadManager().processPendingDownloads();
        } finally {
            // Released in finally, so a failing download does not keep the device awake.
            if (intent != null) {
                WakefulBroadcastReceiver.completeWakefulIntent(intent);
            }
        }
    }
}
