/*
 * Opens the RSS article pager on the second item of the feed served by the local content server,
 * then checks that the page loads the item's locally stored file. It then presses the zoom buttons
 * past both limits and checks that the web view's text zoom and the stored preference stop at 200
 * and at 50. The server starts once for the class, before any activity is built.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;

import contentserver.ContentServer;

/**
 * The RSS article pager with the feed of the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RssDetailActivityTest {

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Test
    public void textZoomStepsStayWithin50And200AndAreStored() throws Exception {
        // commit() writes the internal storage location at once, so the value is already stored
        // when the activity and Storage look it up during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putString("storage_location", "INTERNAL").commit();
        // The feed items are copied into an ArrayList so the list can travel as an intent extra.
        ArrayList<FullRSS> items = new ArrayList<>(FullRSS.getFullRSSItems().getFullRSSItems());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssDetailActivity.class)
                .putExtra(RssDetailActivity.EXTRA_POSITION, 1)
                .putExtra(RssDetailActivity.EXTRA_RSS_LIST, items);
        // setup() runs create, start and resume, and idling the main looper then runs posted work,
        // so the pager and its fragment exist before they are looked up.
        RssDetailActivity activity = Robolectric.buildActivity(RssDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The page shown is the second item, loaded from the copy the feed download stored
        ViewPager pager = (ViewPager) activity.findViewById(R.id.rss_pager);
        assertEquals(1, pager.getCurrentItem());
        RegisteringFragmentStatePagerAdapter adapter = (RegisteringFragmentStatePagerAdapter) pager.getAdapter();
        // The adapter keeps the fragments it created, which gives access to the web view of the
        // page being shown.
        WebView webView = ((RssDetailFragment) adapter.getRegisteredFragment(pager.getCurrentItem())).getWebView();
        assertEquals("file://" + Storage.getInstance().getFile(items.get(1).getLocalName(activity)).getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());

        // Twelve presses are enough to pass the upper bound, so the assertions check that the zoom
        // stops at 200 rather than going further.
        for (int i = 0; i < 12; i++) {
            activity.findViewById(R.id.rss_bigger_text).performClick();
        }
        assertEquals(200, webView.getSettings().getTextZoom());
        // The default of 0 would show that no value had been stored.
        assertEquals(200, ReaderPreferenceUtilities.getPreferencesInt(RssDetailActivity.WEB_VIEW_TEXT_ZOOM_VALUE, 0));
        // Sixteen presses from 200 pass the lower bound, and the zoom must stop at 50.
        for (int i = 0; i < 16; i++) {
            activity.findViewById(R.id.rss_smaller_text).performClick();
        }
        assertEquals(50, webView.getSettings().getTextZoom());
        assertEquals(50, ReaderPreferenceUtilities.getPreferencesInt(RssDetailActivity.WEB_VIEW_TEXT_ZOOM_VALUE, 0));
    }
}
