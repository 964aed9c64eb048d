/*
 * Fetches one issue's teasers in the background: the url_teasers string resource is filled with
 * the customer and issue number, the response is read as JSON, and each entry of its "teasers"
 * array becomes a Teaser. A network or JSON failure is logged and ends the parse, so the list
 * returned holds whatever teasers were built before it.
 */
package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the teasers of one issue from the content server (url_teasers). The result is empty when
 * the issue has none or they cannot be loaded.
 */
public class GetTeaserContent extends AsyncTask<Void, Void, List<Teaser>> {

    private static final String TAG = GetTeaserContent.class.getSimpleName();

    private final String mCustomer;
    private final int mCatalog;

    public GetTeaserContent(String customer, int catalog) {
        mCustomer = customer;
        mCatalog = catalog;
    }

    @Override
    protected List<Teaser> doInBackground(Void... params) {
        List<Teaser> teasers = new ArrayList<>();
        final String url = Application.getAppContext().getString(R.string.url_teasers, mCustomer, mCatalog);
        try {
            String data = StreamHandling.getContent(URLHelper.getInputStream(url));
            JSONArray items = new JSONObject(data).getJSONArray("teasers");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Customer and catalog fall back to this task's own values when an entry omits
                // them. Page and refid are required, so an entry lacking either throws
                // JSONException and stops the loop while keeping earlier teasers: with three
                // entries and the second lacking refid, one teaser is returned.
                teasers.add(new Teaser(item.optString(Teaser.CUSTOMER, mCustomer), item.optInt(Teaser.CATALOG, mCatalog),
                        item.getInt(Teaser.PAGE), item.getString(Teaser.REFID), item.optString(Teaser.FOLDER),
                        item.optString(Teaser.TITLE), item.optString(Teaser.BLURB), item.optString(Teaser.EXTERNAL_ID),
                        item.optString(Teaser.IMAGE), item.optInt(Teaser.VERSION), item.optString(Teaser.PUBLISHED),
                        item.optInt(Teaser.IMAGE_WIDTH), item.optInt(Teaser.IMAGE_HEIGHT), item.optInt(Teaser.PRIORITY)));
            }
        } catch (IOException | JSONException e) {
            // Logged at debug level only; the caller sees no error, just a shorter or empty list.
            L.d(TAG, e.getMessage() + ", url=" + url, e);
        }
        return teasers;
    }

    @Override
    protected void onPostExecute(List<Teaser> teasers) {
    }
}
