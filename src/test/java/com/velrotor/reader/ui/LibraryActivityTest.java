/*
 * Robolectric tests of the library screen, which lists the downloaded issues of a publication and
 * is run here against a local content server. Every test starts from the same state. setUp starts
 * the server, signs a subscriber in, opens two issues through a library activity and runs the
 * download service, so both issues are in the database and on disk. Each test then starts a fresh
 * library activity, drives it through its views, and checks the database, storage, started intents
 * and toasts. These cover opening an issue, delete mode, auto-delete protection, search and card
 * rebinding. Asynchronous work is awaited with the polling helper from the download manager tests,
 * or by draining the serial executor.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import contentserver.ContentServer;

import static com.velrotor.reader.model.network.DownloadManagerTest.await;
import static com.velrotor.reader.model.network.DownloadManagerTest.startLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    /**
     * Application context from Robolectric, used for shared preferences and string resources.
     */
    private Context mContext;
    /**
     * Database helper that the app code also uses; tests read catalogs, articles and sections from
     * it to see what the screen changed.
     */
    private DatabaseHelper mDatabase;

    @Before
    public void setUp() throws Exception {
        // The server is started before every test, not once per class.
        ContentServer.start(ContentServer.DEFAULT_PORT);
        mContext = RuntimeEnvironment.getApplication();
        DownloadManagerTest.logInSubscriber(mContext);
        mDatabase = DatabaseHelper.getDatabaseHelper(mContext);
        // nord 1002 is yesterday's issue, 1001 today's
        LibraryActivity kiosk = startLibrary();
        // Both issues are opened and downloaded here, so every test begins with two downloaded
        // issues of the same publication.
        DownloadManagerTest.open(kiosk, 1002);
        DownloadManagerTest.open(kiosk, 1001);
        // Runs the download work queued by the two opens; the tests below expect two cards once
        // this returns.
        DownloadManagerTest.runDownloadService();
    }

    /**
     * The cast assumes the view with this id in the library layout is a RecyclerView.
     */
    private static RecyclerView grid(LibraryActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.library_recycler_view);
    }

    private static LibraryItemAdapter.LibraryItemViewHolder holder(LibraryActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null when no view is laid out for that
        // position, so the helpers below only work for cards on screen.
        return (LibraryItemAdapter.LibraryItemViewHolder) grid(activity).findViewHolderForAdapterPosition(position);
    }

    private static View card(LibraryActivity activity, int position) {
        return holder(activity, position).itemView;
    }

    private static String title(LibraryActivity activity, int position) {
        // Positions count from 0, and the first card is the newest issue.
        return ((TextView) card(activity, position).findViewById(R.id.library_item_title)).getText().toString();
    }

    @Test
    public void listsDownloadedIssuesNewestFirstAndOpensOneInTheReader() throws Exception {
        final LibraryActivity activity = startLibrary();

        // Position 0 holds issue 1001 and position 1 holds issue 1002, so the list is ordered
        // newest first; the holder reports the issue number it is bound to.
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        Catalog newest = mDatabase.getCatalog("nord", 1001);
        assertEquals(newest.getEdition(), title(activity, 0));
        assertEquals(1001, holder(activity, 0).getCatalog());
        assertEquals(1002, holder(activity, 1).getCatalog());

        // Starting the reader is asynchronous, so the intent is polled for below rather than read
        // right after the click.
        card(activity, 0).findViewById(R.id.library_item_frontpage_feedback_overlay).performClick();
        // A one-element array lets the anonymous Callable hand the found intent back, because
        // captured locals must be effectively final.
        final Intent[] started = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so it is kept on the call that
                // returns non-null; a later call would return null.
                return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(SpreadActivity.class.getName(), started[0].getComponent().getClassName());
        // The extra carries the whole Catalog, which is compared by equals with the copy read from
        // the database.
        assertEquals(newest, started[0].getSerializableExtra("com.velrotor.reader.catalog"));
        // The caller is passed as the text of Class.toString(), which is why the value starts with
        // "class ".
        assertEquals("class com.velrotor.reader.ui.LibraryActivity", started[0].getStringExtra("com.velrotor.reader.class_name"));
    }

    @Test
    public void deletingAnIssueRemovesItFromTheLibrary() throws Exception {
        final LibraryActivity activity = startLibrary();
        Catalog deleted = mDatabase.getCatalog("nord", 1002);

        // A long click on the second card, issue 1002, enters delete mode with that card marked.
        card(activity, 1).findViewById(R.id.library_item_frontpage_feedback_overlay).performLongClick();
        assertEquals(LibraryActivity.StateOfLibrary.DELETING, activity.getStateOfLibrary());
        // The delete icon starts the deletion, and the progress bar shows while it runs; the wait
        // ends when the bar is no longer visible.
        activity.findViewById(R.id.library_delete_icon).performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.library_deleting_progress_bar).getVisibility() != View.VISIBLE;
            }
        });

        assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getStateOfLibrary());
        assertEquals(1, grid(activity).getAdapter().getItemCount());
        // Deletion removes the catalog row, its articles, its sections and its storage directory.
        assertNull(mDatabase.getCatalog("nord", 1002));
        assertFalse(mDatabase.hasArticles(deleted, null));
        assertTrue(mDatabase.getSections(deleted).isEmpty());
        assertFalse(Storage.getInstance().getFile(deleted.getDirectoryForCatalog()).exists());
        // A newly started library reads the database again, so a count of 1 shows the deletion
        // outlasts the old adapter.
        assertEquals(1, grid(startLibrary()).getAdapter().getItemCount());
    }

    @Test
    public void protectingAnIssueFromAutoDeleteTogglesItsStar() throws Exception {
        // An auto-delete value is stored before the activity starts, and the lock is then expected
        // on the card; commit writes synchronously, so the new activity sees the value.
        mContext.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit().putString("auto_delete", "7").commit();
        final LibraryActivity activity = startLibrary();
        final ImageButton lock = (ImageButton) card(activity, 0).findViewById(R.id.library_auto_delete_prevention);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // Robolectric records the resource each drawable was created from, which is how the icon
        // is identified.
        assertEquals(R.drawable.ic_lock_open_white, shadowOf(lock.getDrawable()).getCreatedFromResId());

        // The first click protects issue 1001: the icon turns into the closed lock, the flag is
        // stored in the database and a toast confirms it.
        lock.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(lock.getDrawable()).getCreatedFromResId() == R.drawable.ic_lock_white;
            }
        });
        assertTrue(mDatabase.getCatalog("nord", 1001).getAutoDeletePrevention());
        assertEquals(mContext.getString(R.string.autoDeletePrevented), ShadowToast.getTextOfLatestToast());

        // A second click on the same button turns the protection off again; no toast is checked
        // this time.
        lock.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(lock.getDrawable()).getCreatedFromResId() == R.drawable.ic_lock_open_white;
            }
        });
        assertFalse(mDatabase.getCatalog("nord", 1001).getAutoDeletePrevention());
    }

    @Test
    public void librarySearchFindsAnArticleByAWord() throws Exception {
        final LibraryActivity activity = startLibrary();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_button_library);

        // Expanding the search view puts the library into SEARCHING state.
        searchView.setIconified(false);
        assertEquals(LibraryActivity.StateOfLibrary.SEARCHING, activity.getStateOfLibrary());
        // Passing false sets the text without submitting it, and idling then runs what the text
        // change posted.
        searchView.setQuery("lighthouse", false);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView results = (RecyclerView) activity.findViewById(R.id.library_search_recycler_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() > 0;
            }
        });

        // Exactly one article matches, and its headline equals the first title from a database
        // search for the same word in issue 1001.
        assertEquals(1, results.getAdapter().getItemCount());
        TextView headline = (TextView) results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.library_search_headline);
        assertEquals(mDatabase.search("lighthouse", mDatabase.getCatalog("nord", 1001)).get(0).getTitle(), headline.getText().toString());

        // Fault: a card bound again to the same article hid its text
        RecyclerView.ViewHolder card = results.findViewHolderForAdapterPosition(0);
        // The holder is bound again to the same position, and the text must still be visible once
        // the tasks that binding queued have finished.
        results.getAdapter().bindViewHolder(card, 0);
        drainSerialTasks();
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.library_content_text).getVisibility());
    }

    /** Faults: a recycled card showed the page scan of its former issue and kept its running download's pause button. */
    @Test
    public void aRecycledCardShowsTheDownloadStateOfItsOwnIssue() throws Exception {
        LibraryActivity activity = startLibrary();
        Catalog notDownloaded = new Catalog(Provisional.getProvisional("nord", 1003));
        // A standalone adapter over one downloaded issue and one issue built from a provisional
        // entry for 1003 that was never downloaded.
        LibraryItemAdapter adapter = new LibraryItemAdapter(Arrays.asList(mDatabase.getCatalog("nord", 1001), notDownloaded), activity);
        // One holder made with the view type of position 0 is bound to both positions in turn, as
        // a recycled view would be.
        LibraryItemAdapter.LibraryItemViewHolder card = adapter.createViewHolder(grid(activity), adapter.getItemViewType(0));
        // Binding to the undownloaded issue first and then to the downloaded one must leave the
        // progress container hidden after the queued tasks finish.
        adapter.bindViewHolder(card, 1);
        adapter.bindViewHolder(card, 0);
        drainSerialTasks();
        assertEquals(View.GONE, card.getProgressBarContainer().getVisibility());

        card.setIsDownloading(true); // as the progress of a running download of 1001 sets it
        // After the holder was marked as downloading, rebinding it to the undownloaded issue must
        // show the progress container with the play icon.
        adapter.bindViewHolder(card, 1);
        drainSerialTasks();
        assertEquals(View.VISIBLE, card.getProgressBarContainer().getVisibility());
        ImageButton toggle = (ImageButton) card.itemView.findViewById(R.id.library_toggle_download_status);
        assertEquals(R.drawable.ic_play_arrow_white, shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    /** Waits for the tasks queued on the serial executor, then runs what they posted to the main thread. */
    private static void drainSerialTasks() throws Exception {
        // The serial executor runs tasks one at a time in queue order, so when marker.get()
        // returns, every task queued before the marker has finished; idling then runs what those
        // tasks posted.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteModeSkipsProtectedIssuesAndEndsWithTheLastMarkOrBack() throws Exception {
        Catalog protectedIssue = mDatabase.getCatalog("nord", 1001);
        protectedIssue.setAutoDeletePrevention(true);
        // Issue 1001 is stored as protected before the activity starts; the assertion checks that
        // the update succeeded.
        assertTrue(mDatabase.updateCatalogPreventAutoDeleteState(protectedIssue));
        LibraryActivity activity = startLibrary();
        // Cover of position 0, which is the protected issue 1001.
        View cover = card(activity, 0).findViewById(R.id.library_item_frontpage_feedback_overlay);

        // Removing the only mark leaves delete mode
        cover.performLongClick();
        assertEquals(LibraryActivity.StateOfLibrary.DELETING, activity.getStateOfLibrary());
        // In delete mode a short click toggles the mark; idling for 200 ms lets delayed
        // main-thread work run before the state and toolbar are checked.
        cover.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getStateOfLibrary());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toolbar_library_delete).getVisibility());

        // Select all leaves the protected issue out
        card(activity, 1).findViewById(R.id.library_item_frontpage_feedback_overlay).performLongClick();
        // Select all marks only position 1, because the issue at position 0 is protected.
        activity.findViewById(R.id.library_select_all).performClick();
        LibraryItemAdapter adapter = (LibraryItemAdapter) grid(activity).getAdapter();
        assertEquals(Collections.singletonList(1), adapter.getListOfPositionsToRestoreDeletingState());

        // Back first only leaves delete mode, then leaves the library
        activity.onBackPressed();
        assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getStateOfLibrary());
        // Leaving delete mode also clears the list of marked positions.
        assertTrue(adapter.getListOfPositionsToRestoreDeletingState().isEmpty());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortQueriesClearResultsAndBackLeavesTheSearch() throws Exception {
        LibraryActivity activity = startLibrary();
        SearchView searchView = (SearchView) activity.findViewById(R.id.search_button_library);
        searchView.setIconified(false);
        searchView.setQuery("lighthouse", false);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView results = (RecyclerView) activity.findViewById(R.id.library_search_recycler_view);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() > 0;
            }
        });

        // A two-letter query empties the results at once, without idling, and the screen stays in
        // SEARCHING.
        searchView.setQuery("li", false);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(LibraryActivity.StateOfLibrary.SEARCHING, activity.getStateOfLibrary());

        activity.onBackPressed();
        // Idling for 600 ms lets delayed main-thread work from leaving the search run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getStateOfLibrary());
        // After leaving the search, the query is empty, the toolbar shows the library title again,
        // the result list is gone from the view tree, and the activity keeps running.
        assertEquals("", searchView.getQuery().toString());
        assertEquals(activity.getString(R.string.library),
                ((TextView) activity.findViewById(R.id.library_toolbar_title)).getText().toString());
        assertNull(activity.findViewById(R.id.library_search_recycler_view));
        assertFalse(activity.isFinishing());
    }
}
