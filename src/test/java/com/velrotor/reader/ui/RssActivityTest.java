/*
 * Robolectric tests of the RSS screen. The screen loads a feed from a local content server, groups
 * its items into pager pages by category and lists them as cards. Before each test, storage is set
 * to internal; open builds the activity and polls until the pager has an adapter. The tests check
 * the page titles, that clicking a card starts the detail activity, offline listing reached from
 * the navigation drawer, that a card rebound while its image loads keeps the image of its current
 * item, and the title used when there is only one category.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import contentserver.ContentServer;

/**
 * The RSS list screen with the feed of the content server stand-in (3 items: News, Sport, News).
 */
@RunWith(RobolectricTestRunner.class)
public class RssActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Before
    public void setUp() {
        // commit writes the internal storage choice synchronously before any activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putString("storage_location", "INTERNAL").commit();
    }

    /** Starts the RSS screen and waits for its feed. */
    private static RssActivity open() throws InterruptedException {
        RssActivity activity = Robolectric.buildActivity(RssActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);
        // Polls for up to 300 rounds with a 10 ms sleep each; the pager only gets an adapter once
        // the feed has arrived, and the final idle runs anything posted after that.
        for (int i = 0; i < 300 && pager.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void feedIsListedInCategoryTabsAndAnItemOpensItsDetailPage() throws Exception {
        RssActivity activity = open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_view_pager);

        // The three feed items fall into two categories, which give two pages: News, then Sport.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("News", pager.getAdapter().getPageTitle(0));
        assertEquals("Sport", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sliding_tabs).getVisibility());

        RssContentFragment news = (RssContentFragment) ((RssFragmentAdapter) pager.getAdapter()).getItem(0);
        ListView list = news.getListView();
        // Two cards a row: both News items are in the first row
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Harbour festival this weekend", ((TextView) row.findViewById(R.id.rss_headline)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        ((View) row.findViewById(R.id.rss_headline).getParent().getParent()).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RssDetailActivity.class.getName(), started.getComponent().getClassName());
        // The detail activity gets position 0 and only the two News items.
        assertEquals(0, started.getIntExtra(RssDetailActivity.EXTRA_POSITION, -1));
        List<?> sent = (List<?>) started.getSerializableExtra(RssDetailActivity.EXTRA_RSS_LIST);
        assertEquals(2, sent.size());
        // Building the detail activity from the sent intent checks that it starts with these
        // extras.
        assertNotNull(Robolectric.buildActivity(RssDetailActivity.class, started).setup().get());
    }

    @Test
    public void itemsReadOnceAreListedOfflineAndTheDrawerStillOpensThem() throws Exception {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            // Every network is marked disconnected after the feed has been loaded once by open().
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        View item = bookmarks.findViewById(R.id.nav_drawer_item_rss);
        // The drawer's RSS entry stays enabled while offline.
        assertTrue(item.isEnabled());
        item.performClick();
        assertEquals(RssActivity.class.getName(), shadowOf(bookmarks).getNextStartedActivity().getComponent().getClassName());
        ViewPager pager = (ViewPager) open().findViewById(R.id.rss_view_pager);
        // Offline, the reopened screen still shows two category pages, built from the items loaded
        // earlier.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void aCardReboundWhileItsImageLoadsKeepsTheNewItemsImage() throws Exception {
        // A bare FragmentActivity hosts one inflated RSS card, so the helper is tested without the
        // RSS screen.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.getLayoutInflater().inflate(R.layout.rss_card, frame);
        activity.setContentView(frame);
        ImageView image = (ImageView) frame.findViewById(R.id.rss_image);
        FullRSS first = new FullRSS("card-1", "First", "News", null, null, "2016-03-15 08:30", "", "http://localhost:8765/img/issue-1001.png");
        FullRSS second = new FullRSS("card-2", "Second", "News", null, null, "2016-03-15 08:30", "", "http://localhost:8765/img/issue-1002.png");
        List<FullRSS> items = Arrays.asList(first, second);
        RssCardHelper helper = new RssCardHelper();
        helper.setupCardView(second, items, frame, false);
        // Waits up to 300 rounds for the second item's image to load into the card.
        for (int i = 0; i < 300 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bitmap secondPicture = ((GlideBitmapDrawable) image.getDrawable()).getBitmap();

        // The second item's picture now comes from memory at once, the first one's still loads
        helper.setupCardView(first, items, frame, false);
        helper.setupCardView(second, items, frame, false);
        // Waits up to 200 rounds for any late load of the first item's image to replace the
        // bitmap; assertSame then requires that this never happened.
        for (int i = 0; i < 200 && ((GlideBitmapDrawable) image.getDrawable()).getBitmap() == secondPicture; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertSame(secondPicture, ((GlideBitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void aSingleCategoryGivesOnePageWithTheGenericTitle() throws Exception {
        List<FullRSS> sport = new ArrayList<>();
        // Keeps only the Sport items of the feed.
        for (FullRSS item : FullRSS.getFullRSSItems().getFullRSSItems()) {
            if ("Sport".equals(item.getCategory())) {
                sport.add(item);
            }
        }
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RssFragmentAdapter adapter = new RssFragmentAdapter(activity.getSupportFragmentManager(), sport, Collections.singletonList("Sport"));
        assertEquals(1, adapter.getCount());
        // With a single category, the adapter gives one page titled with the generic RSS string
        // rather than the category name.
        assertEquals(activity.getString(R.string.rss), adapter.getPageTitle(0));
    }
}
