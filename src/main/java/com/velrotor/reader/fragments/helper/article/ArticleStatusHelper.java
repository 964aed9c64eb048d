/*
 * Records which articles have been read, per catalog publication, in a private SharedPreferences
 * file where the publication id (as a decimal string) is the key and the value is a string set of
 * article reference ids. setRead adds one id to that set; isRead checks membership; clearRead
 * drops the whole set for a publication.
 */
package com.velrotor.reader.fragments.helper.article;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.Application;

import java.util.HashSet;
import java.util.Set;

public class ArticleStatusHelper {
    public static final String ARTICLE_PREFERENCES = "article_preferences";

    public static void setRead(int catalogPublicationId, String articleRefId) {
        // Skipping ids that are already stored avoids an extra write.
        if (!isRead(catalogPublicationId, articleRefId)) {
            SharedPreferences preferences = Application.getAppContext().getSharedPreferences(ARTICLE_PREFERENCES, Context.MODE_PRIVATE);
            Set<String> readArticleRefIds = preferences.getStringSet(catalogPublicationId + "", new HashSet<String>());
            // The set returned by getStringSet must not be modified in place, so a copy is edited
            // and written back; otherwise the change may never be persisted.
            Set<String> newReadArticleRefIds = new HashSet<>(readArticleRefIds);
            newReadArticleRefIds.add(articleRefId);
            preferences.edit().putStringSet(catalogPublicationId + "", newReadArticleRefIds).apply();
        }
    }

    public static boolean isRead(int catalogPublicationId, String articleRefId) {
        SharedPreferences preferences = Application.getAppContext().getSharedPreferences(ARTICLE_PREFERENCES, Context.MODE_PRIVATE);
        // An unknown publication returns the empty default set, so isRead is false rather than
        // failing.
        Set<String> readArticlesRefIds = preferences.getStringSet(catalogPublicationId + "", new HashSet<String>());
        return readArticlesRefIds.contains(articleRefId);
    }

    public static void clearRead(int catalogPublicationId) {
        SharedPreferences preferences = Application.getAppContext().getSharedPreferences(ARTICLE_PREFERENCES, Context.MODE_PRIVATE);
        preferences.edit().remove(catalogPublicationId + "").apply();
    }
}
