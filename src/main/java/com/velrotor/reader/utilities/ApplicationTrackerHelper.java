/*
 * Turns app starts and stops into tracker calls, keeping the last tracked version code in the
 * preferences so each start can be classified.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;

/**
 * Reports application starts and stops to the trackers, working out whether a start is the first
 * of the app or of this version.
 */
public final class ApplicationTrackerHelper {

    private static ApplicationTrackerHelper sInstance;

    private ApplicationTrackerHelper() {
    }

    public static synchronized ApplicationTrackerHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationTrackerHelper();
        }
        return sInstance;
    }

    public void applicationStarted(AbstractTracker.StartingMethods startingMethod) {
        // A stored 0 means no start was tracked yet. With version 42, a stored 0 gives true, true;
        // a stored 41 gives false, true; a stored 42 gives false, false.
        int trackedVersion = ReaderPreferenceUtilities.getPreferencesInt(ReaderPreferences.LATEST_TRACKED_VERSION_CODE, 0);
        int versionCode = Application.getVersionCode();
        if (trackedVersion != versionCode) {
            // Written before the tracker call, so the next start of the same version no longer
            // counts as a first one.
            ReaderPreferenceUtilities.setPreferenceValue(ReaderPreferences.LATEST_TRACKED_VERSION_CODE, versionCode);
        }
        TrackingUtilities.getTracker().applicationStarted(trackedVersion == 0, startingMethod, trackedVersion != versionCode);
    }

    public void applicationStopped() {
        TrackingUtilities.getTracker().applicationStopped();
    }
}
