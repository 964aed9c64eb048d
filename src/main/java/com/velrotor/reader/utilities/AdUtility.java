package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.android.AsyncTask;
import com.velrotor.reader.view.images.BitmapHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the ads of the current customer and folder into the database. The reply is
 * {"ads":[{"type":"SPLASH","customer":"nord","folder":"","catalog":1234,"page":3,"url":"http://...",
 * "tracking":"...","valid_from":"2026-11-01","valid_to":"2026-12-31"}, ...]}; catalog, page,
 * tracking and the valid dates are optional.
 */
public final class AdUtility {

    private static final String TAG = AdUtility.class.getSimpleName();

    private static final String ADS = "ads";

    private AdUtility() {
    }

    /**
     * The ads URL of the current customer and folder; empty when no ads URL is configured.
     */
    public static String getAdsUrl() {
        // Fills the customer prefix and the folder id into the R.string.url_ads pattern.
        return Application.getAppContext().getString(R.string.url_ads, StringHelper.getCustomerPrefix(),
                StringHelper.getFolderId());
    }

    /**
     * Replaces the stored ads with those at url. Entries of an unknown type are skipped.
     *
     * @throws IOException when the ads cannot be fetched or are not an ads list; the stored ads are
     *                     kept then
     */
    public static void fetchAds(String url, Context context) throws IOException {
        // All ads are parsed before the database is touched, so a broken reply leaves the stored
        // ads as they were.
        List<Ad> ads = new ArrayList<>();
        String content = StreamHandling.getContent(URLHelper.getInputStream(url));
        try {
            JSONArray items = new JSONObject(content).getJSONArray(ADS);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AdTypes type;
                try {
                    // A missing type makes getString throw and fails the whole list. An unknown
                    // value (valueOf is case-sensitive) only skips this entry.
                    type = AdTypes.valueOf(item.getString(Ad.TYPE));
                } catch (IllegalArgumentException e) {
                    L.w(TAG, "Skipping ad of unknown type " + item.optString(Ad.TYPE));
                    continue;
                }
                // The url is required: a missing url fails the whole list. Every other field is
                // null when it is absent or JSON null.
                ads.add(new Ad(type, optString(item, Ad.CUSTOMER), optString(item, "folder"), optInteger(item, Ad.CATALOG),
                        optInteger(item, Ad.PAGE), item.getString(Ad.URL), optString(item, Ad.TRACKING),
                        optString(item, Ad.VALID_FROM), optString(item, Ad.VALID_TO)));
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single failure type for both network and parse
            // errors.
            throw new IOException("Invalid ads from " + url + ": " + e.getMessage(), e);
        }

        // A failed store is only logged. The caller gets no exception.
        if (!DatabaseHelper.getDatabaseHelper(context).replaceAds(ads)) {
            L.w(TAG, "Could not store the ads from " + url);
            return;
        }
        L.d(TAG, "Stored " + ads.size() + " ads");
    }

    /**
     * Shows the ad's image in adView once loaded and reports it; a tap closes it and opens its url.
     */
    public static void showAd(final ImageView adView, final Ad ad, final Catalog catalog) {
        // The tap hides the ad first, so it is gone when the user comes back.
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adView.setVisibility(View.GONE);
                // The same url is both the image source and the click target.
                adView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));
            }
        });
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    return BitmapHelper.loadBitmap(URLHelper.getInputStream(ad.getUrl())).get();
                } catch (IOException e) {
                    L.w(TAG, "Could not load the ad " + ad.getUrl(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Without a bitmap the view stays as it was and the ad is not reported. It is
                // reported only once it is visible.
                if (bitmap != null) {
                    adView.setImageBitmap(bitmap);
                    adView.setVisibility(View.VISIBLE);
                    TrackingUtilities.getTracker().trackAd(catalog, ad, null);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String optString(JSONObject item, String key) {
        // isNull covers both a missing key and an explicit null. optString alone would return ""
        // or "null" for those.
        return item.isNull(key) ? null : item.optString(key);
    }

    private static Integer optInteger(JSONObject item, String key) throws JSONException {
        // getInt also accepts numeric strings. A value that is not a number throws and fails the
        // whole list.
        return item.isNull(key) ? null : item.getInt(key);
    }
}
