/*
 * Robolectric tests of the article reader, DynamicArticleActivity. storeIssue starts the app's
 * server, logs a subscriber in and downloads one issue into the database. open launches the reader
 * with customer, catalog and article-ref extras, and page and title find the pager page tagged
 * with an article ref. The first test drives a login that requests a template package through the
 * system download service and checks the article HTML built from it. The second bookmarks two
 * articles and reopens one from BookmarksActivity, and the third checks that a bookmarked article
 * still shows after its issue is deleted.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.host.StartApp;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.utilities.BookmarkUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** The article reader's template package, its bookmark control and bookmarks of deleted issues. */
@RunWith(RobolectricTestRunner.class)
public class DynamicArticleActivityTest {

    /**
     * Asserts that the download of the provisional issue is accepted with its authentication, then
     * returns the catalog as the database holds it afterwards. Each test calls this before open so
     * that the reader has stored content to show.
     */
    private static Catalog storeIssue(int catalog) throws Exception {
        StartApp.startServer();
        Context context = RuntimeEnvironment.getApplication();
        DownloadManagerTest.logInSubscriber(context);
        Provisional issue = Provisional.getProvisional("nord", catalog);
        assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue)));
        return DatabaseHelper.getDatabaseHelper(context).getCatalog("nord", catalog);
    }

    /**
     * setup() runs create, start and resume before get(), so the returned reader already has its
     * pager pages laid out.
     */
    private static Activity open(int catalog, String articleRef) {
        return Robolectric.buildActivity(DynamicArticleActivity.class, new Intent(RuntimeEnvironment.getApplication(), DynamicArticleActivity.class)
                .putExtra("extra_customer", "nord").putExtra("extra_catalog_id", catalog).putExtra("extra_article_ref", articleRef)).setup().get();
    }

    /**
     * Pager pages are tagged with their article ref. findViewWithTag returns null when no page
     * carries the tag, for example a page the pager has not built, and callers then fail on the
     * null.
     */
    private static View page(Activity reader, String articleRef) {
        return reader.findViewById(R.id.article_pager).findViewWithTag(articleRef);
    }

    private static String title(Activity reader, String articleRef) {
        return ((TextView) page(reader, articleRef).findViewById(R.id.article_title)).getText().toString();
    }

    @Test
    public void subscriberLoginFetchesTheTemplatePackageAndTheNextArticleIsRenderedThroughIt() throws Exception {
        storeIssue(1001);
        Context app = RuntimeEnvironment.getApplication();
        // The app is launched from its launcher intent and taken past the splash before the login
        // starts.
        StartApp.afterSplash(StartApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));

        // The login task runs on the pool executor, and settle is called before the download
        // service is queried.
        new AuthenticateUser("nord", 1001, "reader@example.com", "secret", "", "", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        StartApp.settle();
        // The device's download service fetches the package the app asked for
        android.app.DownloadManager downloads = (android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The query has no filter, so it returns every request. The first row is taken as the
        // package request, and moveToFirst fails the test if there is none.
        Cursor request = downloads.query(new android.app.DownloadManager.Query());
        assertTrue(request.moveToFirst());
        long id = request.getLong(request.getColumnIndex(android.app.DownloadManager.COLUMN_ID));
        // The bytes are copied by the test itself, from the request's remote URI to the file named
        // by its local URI, so that the file exists before completion is reported.
        try (InputStream in = new URL(request.getString(request.getColumnIndex(android.app.DownloadManager.COLUMN_URI))).openStream()) {
            Files.copy(in, new File(Uri.parse(request.getString(request.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI))).getPath()).toPath());
        }
        // The request is marked successful before the broadcast, so that a receiver checking this
        // id finds a finished download.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        StartApp.settle();
        // Generation 1 is expected after this first fetched package. The empty second argument is
        // passed as it stands.
        assertEquals(1, DatabaseHelper.getDatabaseHelper(app).getTemplatePackage("nord", "").getGeneration());

        Activity reader = open(1001, "1001-1");
        // The HTML last handed to loadDataWithBaseURL on the article's WebView, as the shadow
        // records it.
        String html = shadowOf((WebView) page(reader, "1001-1").findViewById(R.id.article_content)).getLastLoadDataWithBaseURL().data;
        // Supertitle, headline and subhead must appear next to each other in this order in the
        // template's output.
        assertTrue(html, html.contains("<p class=\"supertitle\">Harbour</p><h1>New lighthouse opens at the harbour</h1>"
                + "<h2>Light returns to the north pier</h2>"));
        assertTrue(html, html.contains("<p class=\"byline\">Anna Berg</p>"));
    }

    @Test
    public void twoArticlesBookmarkedOnTheArticleScreenAreListedAndOneOpensFromThere() throws Exception {
        storeIssue(1002);
        Activity reader = open(1002, "1002-1");
        // performClick returns true only when a click listener ran, so this also checks that the
        // bookmark button has one.
        assertTrue(page(reader, "1002-1").findViewById(R.id.article_bookmark_button).performClick());
        ((ViewPager) reader.findViewById(R.id.article_pager)).setCurrentItem(1);
        assertTrue(page(reader, "1002-2").findViewById(R.id.article_bookmark_button).performClick());

        // The bookmarks screen is built after both clicks, and settle runs before the count, so
        // both bookmarks are loaded by then.
        Activity bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        StartApp.settle();
        RecyclerView list = (RecyclerView) bookmarks.findViewById(R.id.bookmarks_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A holder of view type 0 is bound to position 1. By the title checked below, that
        // position holds article 1002-2.
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(card, 1);
        assertTrue(card.itemView.findViewById(R.id.bookmark_card).performClick());

        // The intent started by the card click is launched, and it must open 1002-2 with its
        // bookmark toggle already checked.
        Activity opened = StartApp.launch(shadowOf(bookmarks).getNextStartedActivity());
        assertEquals("Market hall gets a new roof", title(opened, "1002-2"));
        assertTrue(((ToggleButton) page(opened, "1002-2").findViewById(R.id.article_bookmark_button)).isChecked());
    }

    @Test
    public void aBookmarkWhoseIssueWasDeletedStillOpens() throws Exception {
        Catalog catalog = storeIssue(1002);
        Context context = RuntimeEnvironment.getApplication();
        // The first stored article is bookmarked directly through the utility before the issue's
        // download is deleted.
        BookmarkUtility.bookmarkArticle(context, DatabaseHelper.getDatabaseHelper(context).getArticles(catalog).get(0));
        assertTrue(new DownloadManager().deleteDownload(catalog));

        Activity reader = open(1002, "1002-1");
        assertEquals("Storm closes the ferry line", title(reader, "1002-1"));
        assertEquals(View.GONE, reader.findViewById(R.id.article_no_content).getVisibility());
        // This test never stores catalog 1001, so its reader shows the no-content view. The
        // deleted but bookmarked 1002 does not.
        assertEquals(View.VISIBLE, open(1001, "1001-1").findViewById(R.id.article_no_content).getVisibility());
    }
}
