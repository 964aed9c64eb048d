/*
 * Shares an article through ShareDialog from a bare Activity and inspects the intent it starts,
 * with the local content server issuing the share tokens. setUp registers one ACTION_SEND
 * text/plain target, which the dialog opens directly. One test adds a mailto client, so a picker
 * appears instead. The token is fetched off the main thread, so the tests idle the main looper in
 * 10 ms steps, up to 300 rounds (about 3 s), until the started intent, the toasts or the dialog
 * show up.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;

import com.squareup.okhttp.Interceptor;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.TokenShareButtonListener;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * Sharing an article: the share link carries a token fetched from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Package names of the fake share targets; the started intents are compared against them.
     */
    private static final String TWITTER = "com.twitter.android";
    private static final String MAIL = "com.example.mail";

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
        // setUp declares no checked exceptions, so the checked MalformedMimeTypeException from
        // addDataType is rethrown unchecked inside the initializer.
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(twitter, new IntentFilter(Intent.ACTION_SEND) {{
            addCategory(Intent.CATEGORY_DEFAULT);
            try {
                addDataType("text/plain");
            } catch (MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }});
        // The customer "nord" and catalog id 1001 set here reappear as the customer and catalog
        // parameters of the expected share link.
        mCatalog = new Catalog("nord", "Nord today", "", "2016-03-05", 1001, 3, 1, 480, 640, 1000, "", false, "");
    }

    @Test
    public void articleShareLinkCarriesAServerToken() throws Exception {
        String link = share("1001-1");

        // The token differs on every fetch, so only the prefix is checked; passing the link as the
        // message shows it when the check fails.
        assertTrue(link, link.startsWith("http://localhost:8765/share/article?customer=nord&catalog=1001&refid=1001-1&token="));
        // The server accepts its own token and shows the article
        String page = StreamHandling.getContent(URLHelper.getInputStream(link));
        assertTrue(page, page.contains("<h1>"));
    }

    @Test
    public void failedTokenFetchSharesNoLink() throws Exception {
        // The refid "no-such" makes the token fetch fail; the test waits until two toasts have
        // appeared.
        ShareDialog.showArticleSharingDialog(mActivity, article("no-such"));
        new TokenShareButtonListener(mActivity, article("no-such")).onClick(null);
        for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(2, ShadowToast.shownToastCount());
        // The later of the two toasts must carry the token failure text.
        assertEquals(mActivity.getString(R.string.share_token_failed), ShadowToast.getTextOfLatestToast());
        // No activity started means nothing was shared without a token.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /** A mail client with a styled label joins the picker; its mail links the token fetched for the share. */
    @Test
    public void mailFromThePickerLinksTheSharedToken() throws Exception {
        PackageInfo mail = new PackageInfo();
        mail.packageName = MAIL;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = MAIL;
        // A SpannedString label gives the mail client a styled label rather than a plain String.
        mail.applicationInfo.nonLocalizedLabel = new SpannedString("Mail");
        shadowOf(mActivity.getPackageManager()).installPackage(mail);
        ComponentName composer = new ComponentName(MAIL, MAIL + ".Compose");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(composer);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(composer, mailto);
        // The interceptor records each token request on the shared OkHttp client; removing it in
        // finally keeps it off the client for later tests.
        final List<String> tokenRequests = new ArrayList<>();
        Interceptor recorder = chain -> {
            if (chain.request().urlString().contains("/share/token")) {
                tokenRequests.add(chain.request().urlString());
            }
            return chain.proceed(chain.request());
        };
        OkHttpClientFactory.getInstance().interceptors().add(recorder);
        Intent sent;
        try {
            ShareDialog.showArticleSharingDialog(mActivity, article("1001-1"));
            // The picker dialog appears only after the token arrives, so the test polls until an
            // alert dialog exists.
            for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The picker lists the mail client first by its label
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            sent = shadowOf(mActivity).getNextStartedActivity();
        } finally {
            OkHttpClientFactory.getInstance().interceptors().remove(recorder);
        }

        assertEquals(MAIL, sent.getPackage());
        // A single token request shows that the mail choice reused the token fetched for the share
        // instead of fetching another.
        assertEquals(1, tokenRequests.size());
        // The mail text is Spanned; asking for URLSpans up to Integer.MAX_VALUE covers the whole
        // text.
        URLSpan[] links = ((Spanned) sent.getCharSequenceExtra(Intent.EXTRA_TEXT)).getSpans(0, Integer.MAX_VALUE, URLSpan.class);
        assertTrue(links[0].getURL(), links[0].getURL().startsWith("http://localhost:8765/share/article?customer=nord&catalog=1001&refid=1001-1&token="));
    }

    /**
     * Builds an article in the shared catalog with the given refid; all other fields are fixed.
     */
    private Article article(String refId) {
        return new Article(mCatalog, refId, 1, 5, 1, "", "", "Harbour", "", "", "<p>Text</p>", "", "");
    }

    /**
     * Opens the dialog and polls for the directly started share intent, which must target TWITTER
     * with text/plain, and returns its text.
     */
    private String share(String refId) throws InterruptedException {
        ShareDialog.showArticleSharingDialog(mActivity, article(refId));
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
