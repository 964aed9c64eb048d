/*
 * Runs on a timer thread to refresh ads from the network and then read the matching ads from the
 * local database, passing the list to a Callback on the Handler's thread. A failed fetch is only
 * logged, so the database is still queried and can return ads stored earlier.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.os.Handler;

import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AdUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.List;
import java.util.TimerTask;

public class GetAdsFromDatabase extends TimerTask implements Runnable {

    public static interface Callback {
        public void doneAds(List<Ad> adList);
    }

    private static final String TAG = GetAdsFromDatabase.class.getSimpleName();

    private final String folderId;
    private final Integer catalog;
    private Context context;
    private Handler handler;
    private Callback callback;
    private AdTypes adType;

    public GetAdsFromDatabase(Callback callback, Context context, Handler handler, AdTypes adType, String folderId,
            Integer catalog) {
        super();
        this.context = context;
        this.handler = handler;
        this.callback = callback;
        this.adType = adType;
        this.folderId = folderId;
        this.catalog = catalog;
    }

    @Override
    public void run() {
        // The fetch is skipped when no ads URL is set; the query below then works only from what
        // the database already holds.
        final String url = AdUtility.getAdsUrl();
        if (url != null && url.length() > 0) {
            try {
                AdUtility.fetchAds(url, context);
            } catch (IOException e) {
                L.w(TAG, context.getString(R.string.log_warn_fetching_ads));
            }
        }
        final DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
        final List<Ad> ads = databaseHelper.getAds(adType, null, StringHelper.getCustomerPrefix(), folderId, catalog, null,
                true);

        // With no handler the result is dropped and cleanup never runs.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    callback.doneAds(ads);

                    // Runs after the callback on the handler's thread, dropping the references to
                    // context, handler, callback and ad type so this task no longer holds them.
                    cleanup();
                }
            });
        }
    }

    private void cleanup() {
        context = null;
        handler = null;
        callback = null;
        adType = null;
    }
}
