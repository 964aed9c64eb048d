/*
 * Counts open publications in one shared instance and reports openings and closings to the tracker
 * only after a two-second delay. A close is posted only when the count drops to zero, and any
 * opening cancels a close that is still pending. The Handler binds to the Looper of the thread
 * that first calls getInstance, and all delayed reports run on that thread.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.model.content.Catalog;

/**
 * Delays tracking of publication openings and closings
 */
public class SpreadTrackerHelper {

    public static final int TRACKING_DELAY = 2000;

    private final Handler mHandler;
    private int mCounter;
    private Runnable mStopTrackingRunnable;

    private static SpreadTrackerHelper instance = null;

    public static SpreadTrackerHelper getInstance() {
        if (instance == null)
            synchronized (SpreadTrackerHelper.class) {
                if (instance == null)
                    instance = new SpreadTrackerHelper();
            }

        return instance;
    }

    private SpreadTrackerHelper() {
        mCounter = 0;
        mHandler = new Handler();
    }

    public void trackPublicationOpening(final Catalog catalog) {
        mCounter++;

        // Cancels a close that is still waiting, so closing and reopening within two seconds
        // reports no close.
        if (mStopTrackingRunnable != null) {
            mHandler.removeCallbacks(mStopTrackingRunnable);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TrackingUtilities.getTracker().trackPublicationOpening(catalog);
            }
        }, TRACKING_DELAY);
    }

    public void trackPublicationClosed(final Catalog catalog) {
        mCounter--;

        // Extra closes clamp the count at zero instead of letting it go negative.
        if (mCounter < 1) {
            mCounter = 0;
            if (mStopTrackingRunnable != null) {
                mHandler.removeCallbacks(mStopTrackingRunnable);
            }

            // The runnable is kept in a field so that a later open or close can cancel it.
            mStopTrackingRunnable = new Runnable() {
                @Override
                public void run() {
                    TrackingUtilities.getTracker().trackPublicationClosed(catalog);
                }
            };

            mHandler.postDelayed(mStopTrackingRunnable, TRACKING_DELAY);
        }
    }
}
