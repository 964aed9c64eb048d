/*
 * Exercises the bookmarks screen against real downloaded content. downloadedArticles starts the
 * content server, logs in a subscriber, downloads a catalog and reads its articles from the
 * database. Articles are bookmarked before the activity is built, so its first load finds them.
 * The adapter fills asynchronously, so each test polls with idle, which drains the main looper and
 * sleeps, for a bounded number of rounds. Cards come from bind, which creates and binds a holder
 * outside the RecyclerView's own layout. This lets a test click a card's views and rebind a holder
 * to another position, as recycling would.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.utilities.BookmarkUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import contentserver.ContentServer;

/**
 * The bookmarks list: a bookmarked article is shown, can be deleted, undone, and the deletion is
 * stored when the screen pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {

    @Test
    public void bookmarkIsListedDeletedUndoneAndRemovedOnPause() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Catalog 1002's first article is the one bookmarked here; the other test uses catalog
        // 1001 for its mix of subtitled and unsubtitled articles.
        List<Article> articles = downloadedArticles(context, 1002);
        DatabaseHelper database = DatabaseHelper.getDatabaseHelper(context);
        BookmarkUtility.bookmarkArticle(context, articles.get(0));

        ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class).setup();
        BookmarksActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.bookmarks_recycler_view);
        // Polls for at most 100 rounds of idle, about five seconds of sleep at 50 ms each, until
        // the load arrives; the assertion below fails if it never does.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            idle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder card = bind(list, 0);
        assertEquals(articles.get(0).getTitle(), text(card.itemView, R.id.bookmark_headline));

        // Clicking the card's bookmark button takes it out of the adapter at once and shows the
        // undo footer with the deleted count.
        assertTrue(card.itemView.findViewById(R.id.bookmark_button).performClick());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("1 bookmark deleted", text(activity.getWindow().getDecorView(), R.id.bookmark_footer_deleted_text));
        // With the count at zero the empty state must show; the undo below must hide it again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarks_empty_state_layout).getVisibility());

        assertTrue(activity.findViewById(R.id.undo_button).performClick());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.bookmarks_empty_state_layout).getVisibility());

        // A new holder is bound because the first one was bound before the undo; this second
        // delete is the one the pause must store.
        assertTrue(bind(list, 0).itemView.findViewById(R.id.bookmark_button).performClick());
        // The pause is what writes the deletion, so the database is polled afterwards, up to 100
        // rounds, until no bookmark is left.
        controller.pause();
        for (int i = 0; i < 100 && !database.getBookmarkedArticles().isEmpty(); i++) {
            idle();
        }
        assertTrue(database.getBookmarkedArticles().isEmpty());
    }

    /**
     * Faults: a recycled card kept its subtitle hidden, a card bound before its layout hid its text
     * for good, and a reload changed the list under the RecyclerView before telling it.
     */
    @Test
    public void aRecycledCardShowsSubtitleAndTextAndAReloadChangesTheListOnTheMainThread() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Article> articles = downloadedArticles(context, 1001);
        for (int i = 0; i < 2; i++) {
            BookmarkUtility.bookmarkArticle(context, articles.get(i)); // with a subtitle, without one
        }

        BookmarksActivity activity = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.bookmarks_recycler_view);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            idle();
        }
        // The adapter's order is not assumed: the position of the subtitled article is found by
        // comparing item id with article id, giving 0 or 1.
        int withSubtitle = list.getAdapter().getItemId(0) == articles.get(0).getArticleID() ? 0 : 1;
        // The holder is bound first to the card without a subtitle, then rebound to the subtitled
        // one, as a recycled holder would be.
        RecyclerView.ViewHolder card = bind(list, 1 - withSubtitle);
        list.getAdapter().bindViewHolder(card, withSubtitle);
        // Twenty fixed rounds rather than a poll give any posted layout work time to run before
        // the visibility checks.
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.bookmark_subtitle_text).getVisibility());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.bookmark_content_text).getVisibility());
        assertTrue(text(card.itemView, R.id.bookmark_content_text).length() > 0);

        BookmarkUtility.bookmarkArticle(context, articles.get(2));
        ((BookmarksContentAdapter) list.getAdapter()).reloadData();
        // Sleeps in 10 ms steps, up to two seconds, until the main looper has a task queued, which
        // means the reload has posted its result.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The count stays at 2 until that posted task runs, so the list changes only on the main
        // thread; one idle later the third bookmark shows.
        assertEquals(2, list.getAdapter().getItemCount());
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Downloads nord's issue as the subscriber and returns its articles. */
    private static List<Article> downloadedArticles(Context context, int catalog) throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        DownloadManagerTest.logInSubscriber(context);
        Provisional issue = Provisional.getProvisional("nord", catalog);
        // Asserting the download's result stops the test here if the download fails, instead of
        // later on an empty article list.
        assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue)));
        DatabaseHelper database = DatabaseHelper.getDatabaseHelper(context);
        return database.getArticles(database.getCatalog("nord", catalog));
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        // The holder is created outside the list, so the RecyclerView itself never attaches or
        // recycles it.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The 50 ms sleep gives background threads time to post their results before the next
        // drain.
        Thread.sleep(50);
    }
}
