/*
 * Tests the page reader on issue 1001, downloaded through the app's own download path. setUp
 * resets LocalBroadcastManager's singleton, starts the content server, logs a subscriber in,
 * starts the download, runs the download service and then reloads the catalog. open builds a
 * SpreadActivity and calls idle until the first page's image has a drawable. idle sleeps in real
 * time so background work can progress, then drains the main looper. The tests cover landscape
 * spreads and glyph offsets, the section page bar, search-hit marking, page tracking and the
 * publication splash ad.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.TrackingUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page reader on issue 1001 (3 pages; sections News 1-2, Sport 3) downloaded from the content
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpreadReaderTest {

    private Catalog mCatalog;

    @Before
    public void setUp() throws Exception {
        // Readers that earlier tests left open would take this download's broadcasts
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ContentServer.start(ContentServer.DEFAULT_PORT);
        Context context = RuntimeEnvironment.getApplication();
        DownloadManagerTest.logInSubscriber(context);
        Provisional.saveCustomerPrefix("nord");
        Provisional issue = Provisional.getProvisional("nord", 1001);
        assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue)));
        mCatalog = DatabaseHelper.getDatabaseHelper(context).getCatalog("nord", 1001);
        DownloadManagerTest.runDownloadService();
        // The catalog is read again once the download service has run, so mCatalog holds the
        // stored state of the finished download. The earlier read is replaced.
        mCatalog = DatabaseHelper.getDatabaseHelper(context).getCatalog("nord", 1001);
    }

    /**
     * Takes any intent, such as the one the search hit starts. firstPage is the tag of the pager
     * item to wait for.
     */
    private static SpreadActivity open(Intent intent, int firstPage) {
        SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class, intent).setup().get();
        ImageView spread = (ImageView) activity.findViewById(R.id.spread_pager).findViewWithTag(firstPage);
        for (int i = 0; i < 500 && spread.getDrawable() == null; i++) {
            // At most 500 rounds of a 20 ms sleep, so about 10 s before the assert fails.
            idle();
        }
        assertNotNull(spread.getDrawable());
        return activity;
    }

    private SpreadActivity open(int page) {
        return open(new Intent(RuntimeEnvironment.getApplication(), SpreadActivity.class).putExtra(Keys.CATALOG, mCatalog)
                .putExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, page), page);
    }

    /** Lets the background tasks run for a while (in real time), then the main looper. */
    private static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // idle cannot throw a checked exception, so an interruption fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPagesWithTheirGlyphsAndNamesBoth() {
        SpreadActivity activity = open(1);
        ImageView spread = (ImageView) activity.findViewById(R.id.spread_pager).findViewWithTag(1);
        // The landscape item's image is two catalog pages wide.
        assertEquals(2 * mCatalog.getWidth(), spread.getDrawable().getIntrinsicWidth());
        assertEquals("Pages 1–2", text(activity, R.id.page_bar_view_page_number));

        // The right page's glyphs lie one vector page width (1024, fixed point 1/16) to the right
        RectF left = new RectF();
        RectF right = new RectF();
        // computeBounds with exact set to true measures the first glyph of each page's cached
        // list, index 0 for the left page and 1 for the right page.
        CachedGlyphs.getGlyphs(0).get(0).path.computeBounds(left, true);
        CachedGlyphs.getGlyphs(1).get(0).path.computeBounds(right, true);
        assertTrue(left.right < 1024 * 16);
        assertTrue(right.left >= 1024 * 16);
    }

    @Test
    public void pageBarListsSectionThumbnailsAndATapGoesToItsPage() {
        SpreadActivity activity = open(1);
        Gallery gallery = (Gallery) activity.findViewById(R.id.page_bar_gallery);
        // Two sections give two gallery entries. The loop waits until the second entry's top
        // compound drawable (index 1 in left, top, right, bottom order) has loaded.
        assertEquals(2, gallery.getCount());
        for (int i = 0; i < 500 && ((TextView) gallery.getChildAt(1)).getCompoundDrawables()[1] == null; i++) {
            idle();
        }
        TextView sport = (TextView) gallery.getChildAt(1);
        assertEquals("Sport", sport.getText().toString());
        assertNotNull(sport.getCompoundDrawables()[1]);

        // Clicking the Sport entry moves the pager to item 2, which is page 3 in portrait, and the
        // page bar follows it.
        gallery.performItemClick(sport, 1, 1);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.spread_pager)).getCurrentItem());
        assertEquals("Sport", text(activity, R.id.page_bar_title));
        assertEquals("Page 3", text(activity, R.id.page_bar_view_page_number));
    }

    @Test
    public void archiveSearchHitShowsItsWordHighlighted() {
        // A result set with one hit on this issue and the query "lighthouse". It is started from a
        // plain host activity, and the intent that the host starts is opened.
        ArchiveSearchResultSet results = new ArchiveSearchResultSet(0, 1, 10, Collections.singletonList(
                new ArchiveSearchResult(1, mCatalog.getPublished(), "", "nord", "Nord", 1001, "", "", null)));
        results.setQuery("lighthouse");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SpreadActivity.startSpreadOnPage(host, mCatalog, 1, results);
        SpreadActivity activity = open(shadowOf(host).getNextStartedActivity(), 1);
        View spread = activity.findViewById(R.id.spread_pager).findViewWithTag(1);
        // The spread is drawn into a canvas backed by a bitmap so that the shadow canvas records
        // its rectangles. The first recorded rectangle is taken as the hit marking.
        Canvas canvas = new Canvas(Bitmap.createBitmap(spread.getWidth(), spread.getHeight(), Bitmap.Config.ARGB_8888));
        spread.draw(canvas);

        // The word's box (the article's on page 1) is marked on the page image, which is page sized
        ShadowCanvas.RectPaintHistoryEvent marked = shadowOf(canvas).getDrawnRect(0);
        // The box is in page coordinates, because the page image is the size of the page.
        assertEquals(new RectF(24, 40, 456, 320), marked.rect);
        assertEquals(activity.getResources().getColor(R.color.search_hit_highlight), marked.paint.getColor());
    }

    @Test
    public void turningAPageReachesThePageTracker() throws Exception {
        // The latch lets the test wait for the page-2 report whichever thread sends it. The
        // one-element array carries the section name out of the anonymous tracker.
        final CountDownLatch pageTwo = new CountDownLatch(1);
        final String[] section = new String[1];
        AbstractTracker tracker = new AbstractTracker() {
            @Override
            public void trackPage(Catalog catalog, Section pageSection, int page) {
                if (page == 2) {
                    section[0] = pageSection.getName();
                    pageTwo.countDown();
                }
            }
        };
        TrackingUtilities.getTracker().addTracker(tracker);
        try {
            SpreadActivity activity = open(1);
            ((ViewPager) activity.findViewById(R.id.spread_pager)).setCurrentItem(1);
            // Waits up to 10 s of real time, and the assert fails if the report never comes.
            assertTrue(pageTwo.await(10, TimeUnit.SECONDS));
            assertEquals("News", section[0]);
        } finally {
            TrackingUtilities.getTracker().removeTracker(tracker);
        }
    }

    @Test
    public void openingAnIssueWithAPublicationSplashShowsIt() {
        SpreadActivity activity = open(1);
        ImageView ad = (ImageView) activity.findViewById(R.id.spread_ad);
        // Polls until the ad becomes visible, with the same cap of about 10 s.
        for (int i = 0; i < 500 && ad.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertNotNull(ad.getDrawable());

        // A click hides the ad and starts a VIEW intent whose data ends with the ad image's path.
        assertTrue(ad.performClick());
        assertEquals(View.GONE, ad.getVisibility());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/img/ad.png"));
    }
}
