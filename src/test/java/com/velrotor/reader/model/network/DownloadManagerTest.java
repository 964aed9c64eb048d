/*
 * Drives issue downloads end to end against the local content server. A tap on a cover in the
 * library starts the reader and queues a download, and the library card shows progress and toggles
 * between pause and resume. The download service is run by hand on the test thread. Other tests
 * clear the in-memory download table to act like a restarted process, and stop the server so that
 * a failure is notified, listed and resumed. The static helpers log in, wait on the main looper,
 * open an issue and run the service, and other test classes reuse them.
 */
package com.velrotor.reader.model.network;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.host.StartApp;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private DatabaseHelper mDatabase;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        logInSubscriber(RuntimeEnvironment.getApplication());
        mDatabase = DatabaseHelper.getDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** A subscriber's login; files go to the app's internal storage of this test. */
    public static void logInSubscriber(Context context) {
        // Fixed subscriber credentials, with storage set to internal, so downloaded files land in
        // this run's app storage.
        User.setCredentials("reader@example.com", "secret");
        ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
    }

    /** Runs the main looper until the app's background work has made the condition true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked once before any looper pass; after that there are up to 1000
        // rounds of idling the main looper and sleeping 10 ms, roughly ten seconds, so that
        // background threads can post their results back.
        boolean met = condition.call();
        for (int i = 0; i < 1000 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            met = condition.call();
        }
        // Fails the test if the condition stayed false after the last round.
        assertTrue(met);
    }

    /** Opens the nord issue as a tap on its cover does; returns the reader it starts. */
    public static Intent open(final BaseActivity activity, int catalogNumber) throws Exception {
        ReaderPreferenceUtilities.setPreferenceValue("download_on_mobile_network", true);
        activity.open(Provisional.getProvisional("nord", catalogNumber), null, 1);
        // A one-element array lets the lambda store the intent it finds, since a lambda may
        // capture only effectively final locals.
        final Intent[] reader = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one found is kept in the
        // array instead of being asked for again.
        await(() -> (reader[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SpreadActivity.class.getName(), reader[0].getComponent().getClassName());
        return reader[0];
    }

    /** Runs the pending downloads as the DownloadService the app started does, to their end. */
    public static void runDownloadService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the pending downloads have
        // finished when this returns; the intent must name DownloadService, or the assertion above
        // fails.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
    }

    public static LibraryActivity startLibrary() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Idling runs the work that setup posted before the activity is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View card(LibraryActivity library) {
        RecyclerView grid = (RecyclerView) library.findViewById(R.id.library_recycler_view);
        // The first card is at adapter position 0; the grid must already be laid out, or no view
        // holder is found.
        return grid.findViewHolderForAdapterPosition(0).itemView;
    }

    private static int icon(View card) {
        // Reads the resource id the button's drawable was created from, so it can be compared with
        // an R.drawable id.
        return shadowOf(((ImageButton) card.findViewById(R.id.library_toggle_download_status)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the card's play/pause button and waits for the icon it toggles to. */
    private static void toggle(View card, int icon) throws Exception {
        card.findViewById(R.id.library_toggle_download_status).performClick();
        // The icon changes only after background work, so it is polled through await.
        await(() -> icon(card) == icon);
    }

    @Test
    public void coverTapDownloadIsListedPausedResumedAndFillsTheReader() throws Exception {
        Intent readerIntent = open(startLibrary(), 1001);
        SpreadActivity reader = Robolectric.buildActivity(SpreadActivity.class, readerIntent).setup().get();
        // The view for page 1 is found by its tag inside the spread pager.
        ImageView page = (ImageView) reader.findViewById(R.id.spread_pager).findViewWithTag(1);
        // The page is looked for, and not found, before the download runs
        StartApp.settle();
        // The page is empty before the download, so a drawable seen later must come from the
        // downloaded files.
        assertNull(page.getDrawable());

        LibraryActivity library = startLibrary();
        View card = card(library);
        ProgressBar progress = (ProgressBar) card.findViewById(R.id.library_download_progress_bar);
        assertEquals(View.VISIBLE, card.findViewById(R.id.library_download_progress_container).getVisibility());
        Catalog catalog = mDatabase.getCatalog("nord", 1001);
        // The progress bar counts bytes: its maximum is the catalog's byte size.
        assertEquals(catalog.getBytes(), progress.getMax());
        // The card reaches the pause icon, is tapped to the play icon (which the download info
        // confirms as paused by the app), and is tapped back to pause so the download is pending
        // again before the service runs.
        toggle(card, R.drawable.ic_pause_white);
        toggle(card, R.drawable.ic_play_arrow_white);
        // The same info object is checked again after the service has run, and by then it shows
        // success.
        DownloadInfo info = new DownloadManager().getDownloadInfo(catalog);
        assertEquals(DownloadInfo.STATUS_PAUSED_BY_APP, info.mStatus);
        toggle(card, R.drawable.ic_pause_white);

        runDownloadService();
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus);
        await(() -> page.getDrawable() != null);
        assertEquals(View.GONE, card.findViewById(R.id.library_download_progress_container).getVisibility());
        // Progress equal to the byte size means the whole issue was downloaded.
        assertEquals(catalog.getBytes(), progress.getProgress());
    }

    @Test
    public void afterARestartPausedDownloadsStayListedAndPendingOnesResume() throws Exception {
        BaseActivity kiosk = startLibrary();
        open(kiosk, 1002);
        // Issue 1002 is paused before 1001 is opened, so at the simulated restart one download is
        // paused and one is pending.
        assertTrue(new DownloadManager().pauseDownload(mDatabase.getCatalog("nord", 1002)));
        open(kiosk, 1001);

        // A new process knows only what is stored
        Field downloads = DownloadManager.class.getDeclaredField("sDownloads");
        // Reflection reaches the static sDownloads map; clearing it drops every download that was
        // held only in memory.
        downloads.setAccessible(true);
        ((Map<?, ?>) downloads.get(null)).clear();
        // Dropping the services started before the restart keeps runDownloadService from taking
        // one of those old intents.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        LibraryActivity library = startLibrary();
        // Both issues are still listed after the restart, the paused one included.
        assertEquals(2, ((RecyclerView) library.findViewById(R.id.library_recycler_view)).getAdapter().getItemCount());
        runDownloadService();
        assertTrue(mDatabase.getCatalog("nord", 1001).checkPagesExists());
        Catalog paused = mDatabase.getCatalog("nord", 1002);
        // Every page of the paused issue is still missing and it has no download info, so it was
        // not resumed.
        assertEquals(paused.getPages(), paused.getUndownloadedPages().size());
        assertNull(new DownloadManager().getDownloadInfo(paused));
    }

    @Test
    public void downloadFailingWithTheServerGoneIsNotifiedListedAndResumed() throws Exception {
        open(startLibrary(), 1001);
        Catalog catalog = mDatabase.getCatalog("nord", 1001);
        // With the server stopped, the page requests fail; the finally block restarts the server
        // even if the service run throws, so the later steps find it running.
        ContentServer.stop();
        try {
            runDownloadService();
        } finally {
            ContentServer.start(ContentServer.DEFAULT_PORT);
        }
        // The failure is kept as an unknown error in the download info.
        assertEquals(DownloadInfo.STATUS_UNKNOWN_ERROR, new DownloadManager().getDownloadInfo(catalog).mStatus);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the catalog's database id cast to int.
        assertNotNull(shadowOf(notifications).getNotification((int) catalog.getDatabaseID()));

        View card = card(startLibrary());
        assertEquals(View.VISIBLE, card.findViewById(R.id.library_download_progress_container).getVisibility());
        // Tapping resumes the failed download, and with the server back the next service run
        // fetches all pages.
        toggle(card, R.drawable.ic_pause_white);
        runDownloadService();
        assertTrue(catalog.checkPagesExists());
    }
}
