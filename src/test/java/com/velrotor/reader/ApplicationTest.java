/*
 * Robolectric tests of the application's start: the stored unique id, a screen event reaching the
 * Tag Manager data layer, and uploading the crash reports left in the cache directory. Tests that
 * wait on background work poll against a ten-second deadline, sleeping 20 ms between checks. They
 * then assert once more, so a timeout fails showing the actual value. The crash report tests start
 * the local content server on its default port first.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.tns.TNSTracker;
import com.velrotor.reader.utilities.ReaderExceptionHandler;
import com.velrotor.reader.utilities.TrackingUtilities;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;

import contentserver.ContentServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void uniqueIdIsCreatedOnceAndKeptAcrossStarts() {
        String id = ReaderPreferenceUtilities.getPreferencesString(Application.PREFERENCE_UNIQUE_ID);
        // The id is already there before the test calls onCreate, because the runner's own start
        // of the application created it.
        assertFalse(id.isEmpty());

        ((Application) RuntimeEnvironment.getApplication()).onCreate();

        // A second onCreate must reuse the stored id rather than make a new one.
        assertEquals(id, ReaderPreferenceUtilities.getPreferencesString(Application.PREFERENCE_UNIQUE_ID));
    }

    @Test
    public void trackedEventReachesTagManagerDataLayer() throws InterruptedException {
        assertTrue(TrackingUtilities.getTracker().getTrackers().contains(TNSTracker.getInstance()));
        // nanoTime makes the screen name unique, so a value left in the data layer earlier can't
        // end the wait.
        String screen = "Kiosk " + System.nanoTime();

        TrackingUtilities.getTracker().trackScreenOpening(screen);

        DataLayer dataLayer = TagManager.getInstance(Application.getAppContext()).getDataLayer();
        long deadline = System.currentTimeMillis() + 10000;
        while (!screen.equals(dataLayer.get("screenName")) && System.currentTimeMillis() < deadline) {
            // Each round runs the main looper's pending tasks and then sleeps, so work handed to
            // the main thread and work on background threads both get time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(screen, dataLayer.get("screenName"));
    }

    @Test
    public void pendingCrashReportIsUploadedAtStart() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        Application application = (Application) RuntimeEnvironment.getApplication();
        // The path is the cache directory followed by the local_error format string, with
        // String.format putting in the file name.
        File report = new File(String.format(application.getCacheDir().getAbsolutePath()
                + application.getString(R.string.local_error), "1.stacktrace"));
        try (FileWriter writer = new FileWriter(report)) {
            writer.write("java.lang.IllegalStateException: test");
        }

        application.onCreate();

        long deadline = System.currentTimeMillis() + 10000;
        // The report is deleted only once the upload at start has gone through, so its absence is
        // what the test waits for.
        while (report.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(report.exists());
    }

    @Test
    public void pendingCrashReportIsKeptWhenItsUploadFails() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        Application application = (Application) RuntimeEnvironment.getApplication();
        // A folder of its own, so the upload that the app's start runs in the background can't take the report
        String localPath = application.getCacheDir().getAbsolutePath() + "/failed_uploads/%1$s";
        File report = new File(String.format(localPath, "2.stacktrace"));
        assertTrue(report.getParentFile().mkdirs());
        try (FileWriter writer = new FileWriter(report)) {
            writer.write("java.lang.IllegalStateException: test");
        }

        // No server listens on port 1; the content server answers 404 for an unknown path
        ReaderExceptionHandler.sendPendingMessages(localPath, "http://localhost:1/crash", "device", "version");
        assertTrue(report.exists());
        ReaderExceptionHandler.sendPendingMessages(localPath, "http://localhost:8765/crashes", "device", "version");
        assertTrue(report.exists());
    }
}
