package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;

/**
 * Bookmarked articles. They are kept in the local database (DatabaseHelper); no cloud bookmark
 * service is configured (R.bool.use_cloud_bookmarks), so a sync has nothing remote to merge.
 */
public final class BookmarkUtility {

    private static final String TAG = BookmarkUtility.class.getSimpleName();

    /** Time of the last bookmark sync, 0 when the next sync is a full one. */
    private static final String BOOKMARK_LAST_SYNC_KEY = "com.velrotor.reader.bookmark_last_sync";

    private BookmarkUtility() {
    }

    /** Makes the next sync a full one, e.g. after another user has logged in. */
    public static void resetBookmarkSync() {
        ReaderPreferenceUtilities.setPreferenceValue(BOOKMARK_LAST_SYNC_KEY, 0L);
    }

    /** Records the sync and tells dataSynced (may be null) that the local bookmarks are current. */
    public static void syncBookmarksAndArticleContent(DataSynced dataSynced) {
        L.d(TAG, "Bookmarks synced, last sync was " + ReaderPreferenceUtilities.getPreferencesLong(BOOKMARK_LAST_SYNC_KEY));
        ReaderPreferenceUtilities.setPreferenceValue(BOOKMARK_LAST_SYNC_KEY, System.currentTimeMillis());
        if (dataSynced != null) {
            dataSynced.syncDone(true);
        }
    }

    /** Bookmarks the article, or removes its bookmark when it has one. */
    public static void bookmarkArticle(Context context, Article article) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        boolean bookmarked = false;
        for (Article bookmark : databaseHelper.getBookmarkedArticles()) {
            bookmarked |= bookmark.getCustomer().equals(article.getCustomer())
                    && bookmark.getCatalogNumber() == article.getCatalogNumber()
                    && bookmark.getRefID().equals(article.getRefID());
        }
        databaseHelper.setArticleBookmarked(article, !bookmarked);
    }
}
