package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import contentserver.ContentServer;

/**
 * Sharing an article: the share link carries a token fetched from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private static final String TWITTER = "com.twitter.android";

    private Activity mActivity;
    private Catalog mCatalog;

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // One installed share target: the dialog opens it directly
        ComponentName twitter = new ComponentName(TWITTER, TWITTER + ".Composer");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(twitter, new IntentFilter(Intent.ACTION_SEND) {{
            addCategory(Intent.CATEGORY_DEFAULT);
            try {
                addDataType("text/plain");
            } catch (MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }});
        mCatalog = new Catalog("nord", "Nord today", "", "2016-03-05", 1001, 3, 1, 480, 640, 1000, "", false, "");
    }

    @Test
    public void articleShareLinkCarriesAServerToken() throws Exception {
        String link = share("1001-1");

        assertTrue(link, link.startsWith("http://localhost:8765/share/article?customer=nord&catalog=1001&refid=1001-1&token="));
        // The server accepts its own token and shows the article
        String page = StreamHandling.getContent(URLHelper.getInputStream(link));
        assertTrue(page, page.contains("<h1>"));
    }

    @Test
    public void failedTokenFetchStillSharesALinkWithNullToken() throws Exception {
        assertEquals("http://localhost:8765/share/article?customer=nord&catalog=1001&refid=no-such&token=null", share("no-such"));
    }

    private String share(String refId) throws InterruptedException {
        Article article = new Article(mCatalog, refId, 1, 5, 1, "", "", "Harbour", "", "", "<p>Text</p>", "", "");
        ShareDialog.showArticleSharingDialog(mActivity, article);
        Intent sent = null;
        for (int i = 0; i < 300 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = shadowOf(mActivity).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(TWITTER, sent.getPackage());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
