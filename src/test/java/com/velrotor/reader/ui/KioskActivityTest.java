/*
 * Drives the kiosk screen through the app's real start path. start launches the launcher intent,
 * with optional extras, through StartApp and passes the splash screen, so each test runs against
 * content from the content server. Page 0 of the pager holds the region picker, page 1 the newest
 * issue's cards and the last page the archive grid. Helpers reach each page through the pager
 * adapter's registered fragments. After each action the tests call StartApp.settle so queued work
 * runs before asserting. Preferences and the picked region persist across start calls within a
 * test, which the restart tests rely on. Tests that stop the content server restart it in a
 * finally block.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.WebPageActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.host.StartApp;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.kioskcontent.GridKioskAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskContentFragment;
import com.velrotor.reader.ui.kioskcontent.KioskFragmentPagerAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskGridFragment;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /**
     * The same extra key the push notification puts on its intent; putting it on the launch intent
     * makes the kiosk show the message as the push dialog.
     */
    private static final String PUSH_MESSAGE = "com.velrotor.reader.push_notification_message";

    /** Starts the app from its launcher, as a device does, and returns the kiosk it opens. */
    private static KioskActivity start(Intent extras) throws Exception {
        StartApp.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is the one the package manager resolves for the app, so the start goes
        // through the same entry activity a device would use.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            launcher.putExtras(extras);
        }
        // afterSplash returns the activity the splash screen started; the cast fails if that
        // activity is not the kiosk.
        return (KioskActivity) StartApp.afterSplash(StartApp.launch(launcher));
    }

    private static KioskFragmentPagerAdapter pages(KioskActivity kiosk) {
        return (KioskFragmentPagerAdapter) ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).getAdapter();
    }

    private static RecyclerView firstTabCards(KioskActivity kiosk) {
        // Registered fragment 1 is the newest issue's page; its view exists only after the pager
        // has created it, so this is called once start has settled.
        return (RecyclerView) pages(kiosk).getRegisteredFragment(1).getView().findViewById(R.id.kiosk_content_recycler_view);
    }

    /** The first card of the given view type, bound by the list's adapter, or null. */
    @SuppressWarnings("unchecked")
    /** Swipes the kiosk to its last tab, the archive grid, and returns that tab. */
    private static int openArchive(KioskActivity kiosk) {
        // The archive is the pager's last page, so its index is the page count minus one, whatever
        // number of tabs the served issues produce.
        int archive = pages(kiosk).getCount() - 1;
        ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).setCurrentItem(archive);
        StartApp.settle();
        return archive;
    }

    /** Pulls the grid down to refresh it. */
    private static void refresh(View grid) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private field is read
        // by reflection and onRefresh called directly, as a pull-down would.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(grid.findViewById(R.id.archive_swipe_refresh_layout))).onRefresh();
        StartApp.settle();
    }

    /** Picks the day two days ago through the grid's date button. */
    private static void pickTwoDaysAgo(View grid) {
        grid.findViewById(R.id.archive_fab).performClick();
        // The date button opens a DatePickerDialog; the latest dialog shown is taken to be that
        // picker.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls the day back across month and year boundaries, so the picked date is
        // always a valid day.
        day.add(Calendar.DATE, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Pressing the positive button runs the picker's date callback, which starts the grid's
        // request.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
    }

    /**
     * Scans for the first position with the given view type, binds a new holder to it and settles
     * so work posted by the bind completes; returns null when no item has that type, which tests
     * use to prove a card was removed.
     */
    private static View card(RecyclerView cards, int type) {
        RecyclerView.Adapter adapter = cards.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemViewType(i) == type) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(cards, type);
                adapter.bindViewHolder(holder, i);
                StartApp.settle();
                return holder.itemView;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String dialogMessage(KioskActivity kiosk, String tag) {
        DialogFragment dialog = (DialogFragment) kiosk.getFragmentManager().findFragmentByTag(tag);
        // Returns null when no dialog fragment was added under that tag, which the tests read as
        // the dialog not being shown.
        return dialog == null ? null : shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString();
    }

    @Test
    public void startShowsTheNewestIssueTabWithItsTeaserCards() throws Exception {
        KioskActivity kiosk = start(null);

        // Page 1 is titled with the today string, and the issue it holds must be published on
        // today's date.
        assertEquals(kiosk.getString(R.string.today), pages(kiosk).getPageTitle(1));
        KioskContentFragment today = (KioskContentFragment) pages(kiosk).getRegisteredFragment(1);
        assertEquals(DateHelper.getTodaysDate(), today.getProvisional().getPublished());
        // The card of view type 7 must exist and carry a non-empty headline.
        View teaser = card(firstTabCards(kiosk), 7);
        assertNotNull(teaser);
        assertTrue(text(teaser, R.id.article_headline).length() > 0);
        // The card of view type 1 shows front page text that starts with the region's name.
        assertTrue(text(card(firstTabCards(kiosk), 1), R.id.kiosk_frontpage_text).startsWith("Nord"));
    }

    /** Taps the region in the given row of the picker (0 Nord, 1 Nord Stadt, 2 Sued). */
    private static void pickRegion(KioskActivity kiosk, int row) {
        ListView regions = (ListView) pages(kiosk).getRegisteredFragment(0).getView().findViewById(R.id.regionpicker_listview);
        // getChildAt indexes the laid-out rows, so the row must be on screen.
        regions.getChildAt(row).findViewById(R.id.region_picker_overlay).performClick();
        StartApp.settle();
    }

    @Test
    public void aPickedRegionWithOrWithoutFolderIsShownAndKeptOnTheNextStart() throws Exception {
        // Picking row 1 and starting again shows the choice survives a restart: the title and
        // folder id both come from the stored pick.
        pickRegion(start(null), 1);
        KioskActivity restarted = start(null);
        assertEquals("Nord Stadt", restarted.getSupportActionBar().getTitle());
        assertEquals("stadt", restarted.getFolderId());

        pickRegion(restarted, 0);
        restarted = start(null);
        assertEquals("Nord", restarted.getSupportActionBar().getTitle());
        // Row 0 has no folder, so its id comes back as an empty string.
        assertEquals("", restarted.getFolderId());
    }

    @Test
    public void theArchiveGridShowsOlderIssuesRefreshesLoadsMoreAndJumpsToTheIssueAfterAPickedDay() throws Exception {
        KioskActivity kiosk = start(null);
        int archive = openArchive(kiosk);
        assertEquals(kiosk.getString(R.string.archive), pages(kiosk).getPageTitle(archive));
        View grid = pages(kiosk).getRegisteredFragment(archive).getView();
        RecyclerView covers = (RecyclerView) grid.findViewById(R.id.archive_recycler_view);
        List<Provisional> shown = ((GridKioskAdapter) covers.getAdapter()).getListOfProvisionals();
        // The grid starts with catalogs 1002, 1003 and 1102 in that order; the list is the
        // adapter's own, so the removals below change what the adapter holds.
        assertEquals(Arrays.asList(1002, 1003, 1102), catalogs(shown));

        // Removing the first entry and then refreshing must reload all three issues into the same
        // list.
        shown.remove(0);
        refresh(grid);
        assertEquals(Arrays.asList(1002, 1003, 1102), catalogs(shown));

        // Removing the last entry, then notifying and scrolling, must load more and bring the list
        // back to the three issues.
        shown.remove(2);
        covers.getAdapter().notifyDataSetChanged();
        StartApp.settle();
        covers.scrollBy(0, 50);
        StartApp.settle();
        assertEquals(Arrays.asList(1002, 1003, 1102), catalogs(shown));

        // Picking a day two days back must leave the same three issues in the grid.
        pickTwoDaysAgo(grid);
        assertEquals(Arrays.asList(1002, 1003, 1102), catalogs(shown));
    }

    @Test
    public void aDatePickInTheArchiveGridThatFailsEndsTheSpinner() throws Exception {
        KioskActivity kiosk = start(null);
        int archive = openArchive(kiosk);
        // The server is stopped so the date pick's request fails; the finally block restarts it
        // even if the pick throws, so later starts can reach it.
        ContentServer.stop();
        try {
            pickTwoDaysAgo(pages(kiosk).getRegisteredFragment(archive).getView());
        } finally {
            ContentServer.start(ContentServer.DEFAULT_PORT);
        }
        // The kiosk's download spinner must be hidden once the failed request ends.
        assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_download_progress_bar).getVisibility());
    }

    /** Opened offline, the grid does not know its first issue's date, so its end asks for more. */
    @Test
    public void aLoadMoreInTheArchiveGridThatFailsEndsTheLoadingRow() throws Exception {
        KioskActivity kiosk = start(null);
        RecyclerView covers;
        ContentServer.stop();
        try {
            int archive = openArchive(kiosk);
            covers = (RecyclerView) pages(kiosk).getRegisteredFragment(archive).getView().findViewById(R.id.archive_recycler_view);
            // Scrolling to the last item brings the loading row into view, and its request for
            // more fails while the server is down.
            covers.scrollToPosition(covers.getAdapter().getItemCount() - 1);
            StartApp.settle();
        } finally {
            ContentServer.start(ContentServer.DEFAULT_PORT);
        }
        // The loading row is found by its view type and must have hidden its progress view after
        // the failure.
        assertEquals(View.GONE, card(covers, GridKioskAdapter.LOADING_CONTENT).findViewById(R.id.loading_more_content).getVisibility());
    }

    /** Shows the grid in the kiosk's grid placeholder, as the grid-layout kiosk does. */
    private static View show(KioskActivity kiosk, Fragment grid) {
        // The placeholder is made visible because the grid is shown there rather than in the
        // pager.
        kiosk.findViewById(R.id.kiosk_fragment_placeholder).setVisibility(View.VISIBLE);
        kiosk.getSupportFragmentManager().beginTransaction().replace(R.id.kiosk_fragment_placeholder, grid).commit();
        // executePendingTransactions runs the replace at once, so getView is no longer null when
        // it returns.
        kiosk.getSupportFragmentManager().executePendingTransactions();
        return grid.getView();
    }

    /** A new grid built from the given one's arguments and saved state, as after a rotation. */
    private static Fragment rotated(KioskActivity kiosk, Fragment grid) {
        KioskGridFragment copy = new KioskGridFragment();
        copy.setArguments(grid.getArguments());
        Parcel saved = Parcel.obtain();
        // The grid's instance state is written through a Parcel and read back, so only what
        // survives parceling reaches the copy; setDataPosition(0) rewinds the parcel before
        // reading.
        kiosk.getSupportFragmentManager().saveFragmentInstanceState(grid).writeToParcel(saved, 0);
        saved.setDataPosition(0);
        // setInitialSavedState only takes effect before the fragment is added, which show does
        // afterwards.
        copy.setInitialSavedState(Fragment.SavedState.CREATOR.createFromParcel(saved));
        return copy;
    }

    @Test
    public void anEmptyArchiveGridShowsTheDemoCardFirst() throws Exception {
        KioskActivity kiosk = start(null);
        Provisional demo = ((KioskContentFragment) pages(kiosk).getRegisteredFragment(1)).getProvisional();
        // The grid gets an empty issue list, DateHelper.max() as its date and the issue from page
        // 1 as its demo; the first laid-out child must be the demo card.
        View grid = show(kiosk, KioskGridFragment.newInstance(new ArrayList<Provisional>(), DateHelper.max(), true, demo));
        StartApp.settle();
        RecyclerView covers = (RecyclerView) grid.findViewById(R.id.archive_recycler_view);
        assertEquals(GridKioskAdapter.DEMO_CARD_VIEW, covers.getChildViewHolder(covers.getChildAt(0)).getItemViewType());
    }

    @Test
    public void aRotatedGridKeepsItsCutoffDateAndItsCustomer() throws Exception {
        KioskActivity kiosk = start(null);
        int archive = openArchive(kiosk);
        // The rotated copy of the archive grid is refreshed; if its date survived, it loads the
        // same three catalogs.
        View grid = show(kiosk, rotated(kiosk, pages(kiosk).getRegisteredFragment(archive)));
        StartApp.settle();
        refresh(grid);
        assertEquals(Arrays.asList(1002, 1003, 1102), covers(grid));

        // The grid for the "magazin" argument is shown once so it has state to save, then rotated;
        // the copy must still load catalogs 3001 and 3002.
        Fragment supplements = KioskGridFragment.newInstance("magazin", false, null);
        show(kiosk, supplements);
        grid = show(kiosk, rotated(kiosk, supplements));
        StartApp.settle();
        assertEquals(Arrays.asList(3001, 3002), covers(grid));
    }

    @Test
    public void aDoubleTapOnTheDemoCardRemovesOnlyTheDemo() throws Exception {
        KioskActivity kiosk = start(null);
        // Allowing downloads on the mobile network skips the warning dialog, so the clicks act on
        // the demo card directly.
        ReaderPreferenceUtilities.setPreferenceValue("download_on_mobile_network", true);
        View demo = card(firstTabCards(kiosk), 8).findViewById(R.id.demo_issue_card_view);
        // Two clicks in a row must remove only the demo card; the card of view type 1 must still
        // be there.
        demo.performClick();
        demo.performClick();
        StartApp.settle();
        assertNull(card(firstTabCards(kiosk), 8));
        assertNotNull(card(firstTabCards(kiosk), 1));
    }

    @Test
    public void issuesPublishedWithATimeKeepTheirTabsWhenTheirDayHasRss() throws Exception {
        KioskActivity kiosk = start(null);
        List<Provisional> issues = new ArrayList<>();
        // Three issues, catalogs 1001 to 1003, all published today at the same time of day.
        for (int catalog = 1001; catalog <= 1003; catalog++) {
            issues.add(new Provisional("nord", "Nord", "", DateHelper.getTodaysDate() + " 06:00", catalog, 1, 1, 480, 640, 0, "", false, "Nord",
                    new ArrayList<Provisional.FrontPage>()));
        }
        // One RSS item dated today, later in the morning than the issues.
        List<FullRSS> rss = Arrays.asList(new FullRSS("1", "Ferries", "Harbour", "", "", DateHelper.getTodaysDate() + " 06:16", "", ""));
        // The adapter is built directly, outside the activity's own pager, so only its constructor
        // decides the page count.
        KioskFragmentPagerAdapter tabs = new KioskFragmentPagerAdapter(kiosk.getSupportFragmentManager(), issues, false, rss,
                new ArrayList<YoutubeContentItem>(), "", "", true, null, 0, kiosk, 1, null);
        // These three issues and the single RSS item must give four pages.
        assertEquals(4, tabs.getCount());
    }

    private static List<Integer> catalogs(List<Provisional> provisionals) {
        // Maps issues to their catalog numbers in list order, so the assertions compare order as
        // well as content.
        List<Integer> catalogs = new ArrayList<>();
        for (Provisional provisional : provisionals) {
            catalogs.add(provisional.getCatalog());
        }
        return catalogs;
    }

    @Test
    public void webVideoAndRssCardsShowTheirContent() throws Exception {
        KioskActivity kiosk = start(null);
        RecyclerView cards = firstTabCards(kiosk);

        WebView web = (WebView) card(cards, 3).findViewById(R.id.card_webview);
        // The web card must load the first entry of the kiosk_web_views array.
        assertEquals(kiosk.getResources().getStringArray(R.array.kiosk_web_views)[0], shadowOf(web).getLastLoadedUrl());
        // The shadow WebView loads nothing, so the client callbacks are called by hand; a link
        // followed inside the card must open WebPageActivity.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8765/help");
        assertEquals(WebPageActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        // The card of view type 4 shows this video title, and the card of view type 5 a headline
        // and a category.
        assertEquals("The new lighthouse at night", text(card(cards, 4), R.id.youtube_content_title));
        View rss = card(cards, 5);
        assertNotNull(rss);
        assertTrue(text(rss, R.id.rss_headline).length() > 0);
        assertTrue(text(rss, R.id.rss_category).length() > 0);
    }

    @Test
    public void theDrawerOpensTheGridKioskAndTheSupplementTab() throws Exception {
        KioskActivity kiosk = start(null);
        ((NavDrawerItemLayout) kiosk.findViewById(R.id.nav_drawer_item_supplements)).performClick();
        // The drawer item starts another kiosk activity, which is launched here from the recorded
        // intent.
        KioskActivity grid = (KioskActivity) StartApp.launch(shadowOf(kiosk).getNextStartedActivity());
        assertEquals(grid.getString(R.string.supplement_tab_strip_title), grid.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(3001, 3002), covers(grid.findViewById(R.id.kiosk_fragment_placeholder)));
        // Mobile downloads are allowed first so no warning dialog stands between the tap and the
        // screen it opens.
        ReaderPreferenceUtilities.setPreferenceValue("download_on_mobile_network", true);
        User.setCredentials("guest@example.com", "guest");
        // A guest tapping a cover goes to LoginBuyActivity, while subscriber credentials open the
        // spread reader instead.
        assertEquals(LoginBuyActivity.class.getName(), tapFirstCover(grid).getComponent().getClassName());
        User.setCredentials("reader@example.com", "secret");
        assertEquals("com.velrotor.reader.SpreadActivity", tapFirstCover(grid).getComponent().getClassName());

        ((NavDrawerItemLayout) grid.findViewById(R.id.nav_drawer_item_library)).performClick();
        // From the library, the start item leads back to the tabbed kiosk, where page 2 must be
        // the supplement tab with the same covers.
        Activity library = StartApp.launch(shadowOf(grid).getNextStartedActivity());
        ((NavDrawerItemLayout) library.findViewById(R.id.nav_drawer_item_start)).performClick();
        KioskActivity tabs = (KioskActivity) StartApp.launch(shadowOf(library).getNextStartedActivity());
        assertEquals(tabs.getString(R.string.supplement_tab_strip_title), pages(tabs).getPageTitle(2));
        assertEquals(Arrays.asList(3001, 3002), covers(pages(tabs).getRegisteredFragment(2).getView()));
    }

    private static Intent tapFirstCover(KioskActivity grid) {
        RecyclerView covers = (RecyclerView) grid.findViewById(R.id.kiosk_fragment_placeholder).findViewById(R.id.archive_recycler_view);
        // Only laid-out children are scanned; the first holder of the content card type has its
        // first placeholder child clicked, and the loop stops there.
        for (int i = 0; i < covers.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = covers.getChildViewHolder(covers.getChildAt(i));
            if (holder.getItemViewType() == GridKioskAdapter.CARD_VIEW_WITH_CONTENT) {
                ((GridKioskAdapter.GridKioskViewHolder) holder).mPlaceHolder.getChildAt(0).performClick();
                break;
            }
        }
        StartApp.settle();
        // Returns the next recorded activity start, or null if no cover was clicked and nothing
        // started.
        return shadowOf(grid).getNextStartedActivity();
    }

    private static List<Integer> covers(View grid) {
        return catalogs(((GridKioskAdapter) ((RecyclerView) grid.findViewById(R.id.archive_recycler_view)).getAdapter()).getListOfProvisionals());
    }

    @Test
    public void theDemoCardAsksBeforeAMobileDownloadOpensTheIssueAndCanBeClosed() throws Exception {
        KioskActivity kiosk = start(null);
        // Without the mobile download preference, opening the demo asks first; confirming opens
        // the spread reader and removes the demo card.
        card(firstTabCards(kiosk), 8).findViewById(R.id.demo_card_open_button).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(kiosk.getString(R.string.warning_download_on_mobile_network), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertEquals("com.velrotor.reader.SpreadActivity", shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        assertNull(card(firstTabCards(kiosk), 8));

        // Resetting this preference brings the demo card back on the next start; closing it must
        // remove it both now and after another start.
        ReaderPreferenceUtilities.setPreferenceValue("has_demo_catalog_been_downloaded", false);
        kiosk = start(null);
        card(firstTabCards(kiosk), 8).findViewById(R.id.demo_card_close_button).performClick();
        StartApp.settle();
        assertNull(card(firstTabCards(kiosk), 8));
        assertNull(card(firstTabCards(start(null)), 8));
    }

    @Test
    public void pushAndPullNotificationsShowOnce() throws Exception {
        Intent push = new Intent().putExtra(PUSH_MESSAGE, "Ferries run again");
        KioskActivity kiosk = start(push);
        assertEquals("Ferries run again", dialogMessage(kiosk, "PUSH_NOTIFICATION"));
        // The pull notification's text is not on the intent, so it is fetched at start; both
        // dialogs show on this first start.
        assertEquals("Storm warning: ferries stay in port.", dialogMessage(kiosk, "PULL_NOTIFICATION"));

        // A second start without the push extra must show neither dialog again.
        KioskActivity restarted = start(null);
        assertNull(dialogMessage(restarted, "PUSH_NOTIFICATION"));
        assertNull(dialogMessage(restarted, "PULL_NOTIFICATION"));
    }

    @Test
    public void losingTheNetworkAsksForTheLibrary() throws Exception {
        KioskActivity kiosk = start(null);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the shadow connectivity manager knows is marked disconnected before the
        // broadcast, so the kiosk's receiver finds no network.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        kiosk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartApp.settle();

        Intent library = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(kiosk.getString(R.string.no_network), library.getStringExtra("com.velrotor.areader.info.message.to.display.in.kiosk"));
        // The kiosk must send the no-network message to the library and finish itself.
        assertTrue(kiosk.isFinishing());
    }

    @Test
    public void eachDrawerItemStartsItsScreen() throws Exception {
        KioskActivity kiosk = start(null);
        // Pairs each drawer item's id name with the activity it must start.
        String[][] screens = {
                {"nav_drawer_item_library", LibraryActivity.class.getName()},
                {"nav_drawer_item_bookmarks", BookmarksActivity.class.getName()},
                {"nav_drawer_item_rss", RssActivity.class.getName()},
                {"nav_drawer_item_youtube", YoutubePlayerActivity.class.getName()},
                {"nav_drawer_item_archive_search", ArchiveSearchActivity.class.getName()},
                {"nav_drawer_item_help", WebPageActivity.class.getName()},
                {"nav_drawer_item_settings", SettingsActivity.class.getName()}};
        for (String[] screen : screens) {
            // getIdentifier turns each name into its resource id at run time, so one loop covers
            // all seven items.
            int id = kiosk.getResources().getIdentifier(screen[0], "id", kiosk.getPackageName());
            ((NavDrawerItemLayout) kiosk.findViewById(id)).performClick();
            Intent started = shadowOf(kiosk).getNextStartedActivity();
            // The item's id name is the assertion message, so a failure names the drawer item.
            assertEquals(screen[0], screen[1], started.getComponent().getClassName());
        }
    }

    @Test
    public void aSchemeLinkOpensTheScreenItNames() throws Exception {
        // startServer is called directly because this test launches without start.
        StartApp.startServer();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("velrotor://library"));
        // A view intent with the app's scheme, sent straight to KioskActivity, must make the kiosk
        // start the screen named in the link, here the library.
        KioskActivity kiosk = (KioskActivity) StartApp.launch(link.setClassName(RuntimeEnvironment.getApplication(), KioskActivity.class.getName()));
        assertEquals(LibraryActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
    }
}
