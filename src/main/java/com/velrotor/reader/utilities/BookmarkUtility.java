package com.velrotor.reader.utilities;

import android.content.Context;

import com.velrotor.reader.activityhelper.Keys;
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

    private BookmarkUtility() {
    }

    /** Makes the next sync a full one, e.g. after another user has logged in. */
    public static void resetBookmarkSync() {
        // 0 stands for "never synced".
        ReaderPreferenceUtilities.setPreferenceValue(Keys.BOOKMARKS_SYNC_TIME, 0L);
    }

    /** Records the sync and tells dataSynced (may be null) that the local bookmarks are current. */
    public static void syncBookmarksAndArticleContent(DataSynced dataSynced) {
        L.d(TAG, "Bookmarks synced, last sync was " + ReaderPreferenceUtilities.getPreferencesLong(Keys.BOOKMARKS_SYNC_TIME));
        // The sync time is recorded even though nothing remote was merged.
        ReaderPreferenceUtilities.setPreferenceValue(Keys.BOOKMARKS_SYNC_TIME, System.currentTimeMillis());
        if (dataSynced != null) {
            dataSynced.syncDone(true);
        }
    }

    /** Bookmarks the article, or removes its bookmark when it has one; returns whether it is bookmarked now. */
    public static boolean bookmarkArticle(Context context, Article article) {
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        boolean bookmarked = false;
        // A bookmark matches when customer, catalog number and refID are all equal. Every bookmark
        // is checked and there is no early exit.
        for (Article bookmark : databaseHelper.getBookmarkedArticles()) {
            bookmarked |= bookmark.getCustomer().equals(article.getCustomer())
                    && bookmark.getCatalogNumber() == article.getCatalogNumber()
                    && bookmark.getRefID().equals(article.getRefID());
        }
        // This is a toggle: a match removes the bookmark, otherwise the article is bookmarked.
        databaseHelper.setArticleBookmarked(article, !bookmarked);
        return !bookmarked;
    }
}
