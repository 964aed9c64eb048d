/*
 * Deletes downloaded catalogs older than a number of days stored in the reader preferences,
 * skipping starred ones; a stored value of "0" or no value turns the feature off. Each matching
 * catalog is removed through DownloadManager, and the removal is reported to the tracker only when
 * it succeeds.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.util.List;

public class AutoDelete implements Runnable {
    private static final String TAG = AutoDelete.class.getSimpleName();

    private final Context context;

    public AutoDelete(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SharedPreferences preferences = context.getSharedPreferences(ReaderPreferences.PREFERENCES, Context.MODE_PRIVATE);
        // The default "0" makes a missing preference behave exactly like auto-delete being
        // switched off.
        String days = preferences.getString(ReaderPreferences.AUTO_DELETE, "0");
        if (!"0".equals(days)) {
            L.i(TAG, context.getString(R.string.log_info_auto_delete, "enabled", days));

            // SQLite's DATETIME('now', '-N day') gives the cutoff: with days "7", catalogs
            // published more than seven days ago match, and star != 1 keeps starred ones.
            String whereClause = "published < (SELECT DATETIME('now', '-" + days + " day')) AND star != 1";

            List<Catalog> catalogList = DatabaseHelper.getDatabaseHelper(context).getCatalogs(null, null, whereClause);
            for (Catalog catalog : catalogList) {
                L.i(TAG, context.getString(R.string.log_info_auto_delete_catalog, catalog.getCatalog(), catalog.getPublished()));

                DownloadManager dlManager = new DownloadManager();

                // A false result means nothing was removed, so no deletion is tracked for that
                // catalog.
                boolean hasDeletedCatalog = dlManager.deleteDownload(catalog);
                if (hasDeletedCatalog) {
                    TrackingUtilities.getTracker().trackDeletePublication(catalog, true);
                }
            }
        } else {
            L.i(TAG, context.getString(R.string.log_info_auto_delete, "disabled", days));
        }
    }
}
