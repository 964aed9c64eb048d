/*
 * Robolectric tests that drive ArchiveSearchActivity against the local content server. They cover
 * searching, opening a hit, the date tooltip, failures while the server is stopped, and state
 * across recreation. setUp starts the server, logs a subscriber in and allows downloads on mobile
 * networks before building the activity. Asynchronous results are awaited in idle rounds, up to a
 * fixed count, and the test then asserts on whatever state was reached. search recognises a
 * finished search by the list's adapter being replaced, and bind creates and binds holders
 * directly without laying out the list.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.utilities.DateHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import contentserver.ContentServer;

/**
 * Archive search against the content server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {

    /**
     * Kept so tests can recreate the activity; mActivity must be read from it again after each
     * recreate.
     */
    private ActivityController<ArchiveSearchActivity> mController;
    private ArchiveSearchActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        DownloadManagerTest.logInSubscriber(RuntimeEnvironment.getApplication());
        // Robolectric's active network is a mobile one
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("download_on_mobile_network", true).commit();
        // setup runs the activity through create, start and resume, so its views exist when the
        // tests look them up.
        mController = Robolectric.buildActivity(ArchiveSearchActivity.class).setup();
        mActivity = mController.get();
    }

    @Test
    public void searchListsOnlyTheMatchingArticleAndAHitOpensItsIssue() throws Exception {
        RecyclerView.Adapter adapter = search("lighthouse");
        assertEquals(2, adapter.getItemCount()); // the hit and the loading row
        RecyclerView.ViewHolder card = bind(adapter, 0);
        assertTrue(text(card.itemView, R.id.archive_search_snippet_text).contains("lighthouse"));
        assertTrue(text(card.itemView, R.id.archive_search_date).startsWith("Page 1"));

        // performClick returns true only if a click listener ran, so this also shows that the card
        // handles clicks.
        assertTrue(card.itemView.findViewById(R.id.archive_search_cardview).performClick());
        Intent started = null;
        // Opening the issue runs asynchronously, so the test polls up to 400 idle rounds, about 20
        // seconds of sleeps, for the started activity.
        for (int i = 0; i < 400 && started == null; i++) {
            idle();
            started = shadowOf(mActivity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(SpreadActivity.class.getName(), started.getComponent().getClassName());
        // The hit's issue, 1001 of nord, must now be in the local catalog.
        assertNotNull(DatabaseHelper.getDatabaseHelper(mActivity).getCatalog("nord", 1001));
    }

    @Test
    public void toDatePickedInTheTooltipNarrowsTheSearch() throws Exception {
        TextView to = openDateTooltip();
        assertTrue(to.performClick());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        // Confirming yesterday with the positive button must fill the to-date field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(TextUtils.isEmpty(to.getText()));

        // "new" starts words in 1001, 1002 and 1101 (today); up to yesterday only 1002 is left.
        RecyclerView.Adapter adapter = search("new");
        assertEquals(2, adapter.getItemCount());
        assertTrue(text(bind(adapter, 0).itemView, R.id.archive_search_snippet_text).contains("new roof"));
    }

    @Test
    public void aFailedSearchHidesTheSpinnerAndShowsNoNetwork() throws Exception {
        assertNoNetworkWhileTheServerIsDown(() -> ((SearchView) mActivity.findViewById(R.id.archive_search_view)).setQuery("lighthouse", true));
    }

    /** Faults: a hit whose download could not start left the spinner on and said nothing. */
    @Test
    public void aHitThatCannotBeDownloadedHidesTheSpinnerAndShowsNoNetwork() throws Exception {
        Provisional issue = Provisional.getProvisional("nord", 1002);
        // The spinner is switched on first, so finding it gone afterwards shows that open hid it.
        mActivity.setSpinnerState(true);
        assertNoNetworkWhileTheServerIsDown(() -> mActivity.open(issue, null, 1, null));
    }

    /** Takes the step with the content server down: the spinner goes and "no network" shows. */
    private void assertNoNetworkWhileTheServerIsDown(Runnable step) throws Exception {
        View spinner = mActivity.findViewById(R.id.archive_search_spinner);
        // Stopping the server makes the step's requests fail. The finally block restarts it, so a
        // step that throws doesn't leave it down for later tests.
        ContentServer.stop();
        try {
            step.run();
            // Waits up to 200 idle rounds for the spinner to leave VISIBLE; the assertion below
            // then requires GONE, not just INVISIBLE.
            for (int i = 0; i < 200 && spinner.getVisibility() == View.VISIBLE; i++) {
                idle();
            }
        } finally {
            ContentServer.start(ContentServer.DEFAULT_PORT);
        }
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(mActivity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    /** Faults: a reused loading row kept its card hidden; a rotation restored earlier searches' hits too. */
    @Test
    public void aReusedLoadingRowShowsItsHitAndARotationKeepsOnlyTheLastSearch() throws Exception {
        search("lighthouse");
        RecyclerView.Adapter adapter = search("the");
        // The last position is the loading row. Its holder is then bound to position 0, a hit, to
        // check that the same holder shows the card again.
        RecyclerView.ViewHolder holder = bind(adapter, adapter.getItemCount() - 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.archive_search_cardview).getVisibility());

        // recreate rebuilds the activity as a configuration change would, passing on its saved
        // state.
        mController.recreate();
        mActivity = mController.get();
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.archive_recycler_view);
        // The restored list's adapter is awaited for up to 100 idle rounds before its items are
        // counted.
        for (int j = 0; j < 100 && list.getAdapter() == null; j++) {
            idle();
        }
        assertEquals(10, list.getAdapter().getItemCount()); // the nine hits of "the" and the loading row
    }

    /** Fault: after a rotation the to-date picker could not go back before today. */
    @Test
    public void afterARotationTheToDatePickerTakesEarlierDays() throws Exception {
        openDateTooltip();
        mController.recreate();
        mActivity = mController.get();
        idle();
        // The to-date field of the recreated activity opens a new picker, and its minimum date
        // must lie before yesterday.
        assertTrue(mActivity.findViewById(R.id.archive_date_to).performClick());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(picker.getDatePicker().getMinDate() < yesterday.getTimeInMillis());
    }

    /** Faults: the default from-date went out in the display format; the total was lost on the second rotation. */
    @Test
    public void defaultFromDateIsSentAsIsoDateAndTheTotalSurvivesRotations() throws Exception {
        openDateTooltip();
        // generateSearchUrl is private, so it is called through reflection, here with the argument
        // 0.
        Method url = ArchiveSearchActivity.class.getDeclaredMethod("generateSearchUrl", int.class);
        url.setAccessible(true);
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.DAY_OF_MONTH, -5); // nord's oldest issue, Nord Stadt's 1102
        String iso = new SimpleDateFormat(DateHelper.YYYY_MM_DD, Locale.US).format(minDate.getTime());
        String searchUrl = (String) url.invoke(mActivity, 0);
        // The from-date is formatted with the YYYY_MM_DD pattern in the US locale and must appear
        // as a whole parameter between & signs.
        assertTrue(searchUrl, searchUrl.contains("&from=" + iso + "&"));

        assertEquals(10, search("the").getItemCount()); // nine hits and the loading row
        // Two recreations in a row, each waiting for the list's adapter, before the state is saved
        // once more.
        for (int i = 0; i < 2; i++) {
            mController.recreate();
            mActivity = mController.get();
            RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.archive_recycler_view);
            for (int j = 0; j < 100 && list.getAdapter() == null; j++) {
                idle();
            }
        }
        Bundle saved = new Bundle();
        mController.saveInstanceState(saved);
        // The saved total must still be nine, the hit count of "the", after both rounds.
        assertEquals(9, saved.getInt("com.velrotor.areader.archive_amount_of_items_total"));
    }

    /**
     * Submitting the query replaces the list's adapter, so the loop waits up to 200 idle rounds
     * for a different one, checks that the empty state stayed hidden, and returns the new adapter.
     */
    private RecyclerView.Adapter search(String query) throws InterruptedException {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.archive_recycler_view);
        RecyclerView.Adapter before = list.getAdapter();
        ((SearchView) mActivity.findViewById(R.id.archive_search_view)).setQuery(query, true);
        for (int i = 0; i < 200 && list.getAdapter() == before; i++) {
            idle();
        }
        assertEquals(View.GONE, mActivity.findViewById(R.id.search_empty_state_layout).getVisibility());
        return list.getAdapter();
    }

    /** Opens the date tooltip and waits for the customer's min date; returns the to-date field. */
    private TextView openDateTooltip() throws InterruptedException {
        assertTrue(mActivity.findViewById(R.id.archive_search_calendar_button).performClick());
        TextView from = (TextView) mActivity.findViewById(R.id.archive_date_from);
        for (int i = 0; i < 200 && TextUtils.isEmpty(from.getHint()); i++) {
            idle();
        }
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.archive_search_hidden_layout).getVisibility());
        return (TextView) mActivity.findViewById(R.id.archive_date_to);
    }

    @SuppressWarnings("unchecked")
    private RecyclerView.ViewHolder bind(RecyclerView.Adapter adapter, int position) {
        RecyclerView list = (RecyclerView) mActivity.findViewById(R.id.archive_recycler_view);
        // The view type is read from the adapter, so a loading-row position gets a loading-row
        // holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * One waiting round: runs every task due on the main looper, then sleeps 50 ms so background
     * threads can hand their results to it.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
