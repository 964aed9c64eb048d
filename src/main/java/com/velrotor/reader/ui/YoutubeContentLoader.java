/*
 * Fetches the items of a YouTube playlist as JSON over HTTP and turns each entry of the response's
 * "items" array into a YoutubeContentItem. The constructor reads the API key and the redownload
 * period from app resources once. getYouTubeItems then picks the playlist id, sizes the request by
 * connection type, builds the URL from a resource format and runs a blocking OkHttp call with
 * cache rules. Missing configuration, HTTP errors and JSON errors are logged, not thrown, so
 * callers get a non-null list that may be empty.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentLoader {
    private static final String TAG = YoutubeContentLoader.class.getSimpleName();
    private final Resources mResources = Application.getAppContext().getResources();
    private final String mGoogleApiKey;
    /**
     * In milliseconds; it is turned into whole seconds for the cache max-age when a request is
     * built.
     */
    private final int mRedownloadPeriodMs;

    public YoutubeContentLoader() {
        mGoogleApiKey = mResources.getString(R.string.google_developer_api_key);
        mRedownloadPeriodMs = mResources.getInteger(R.integer.kiosk_xml_redownload_period);
    }

    /**
     * A null or empty playlistId falls back to the playlist id resource, which may itself be
     * empty and then hits the check below.
     */
    public ArrayList<YoutubeContentItem> getYouTubeItems(String playlistId) {
        // A null id, as passed by a caller whose intent had no extras, is treated like an empty
        // one.
        if (playlistId == null || playlistId.length() == 0) {
            playlistId = mResources.getString(R.string.youtube_playlist_id);
        }
        final ArrayList<YoutubeContentItem> listOfYoutubeItems;
        if (mGoogleApiKey.length() == 0) {
            L.w(TAG, "No Google Developer API key available");
            listOfYoutubeItems = new ArrayList<>();

        } else if (playlistId.length() == 0) {
            L.w(TAG, "YouTube playlist id");
            listOfYoutubeItems = new ArrayList<>();

        } else { // We have an apiKey and a playlist id
            // Only a mobile connection gets the mobile size; any other value from
            // getConnectionType, including Wi-Fi, gets the Wi-Fi size.
            int amountOfItems;
            final int connectionType = NetworksUtility.getConnectionType();
            if (connectionType == ConnectivityManager.TYPE_MOBILE) {
                amountOfItems = mResources.getInteger(R.integer.youtube_playlist_size_mobile);
            } else {
                amountOfItems = mResources.getInteger(R.integer.youtube_playlist_size_wifi);
            }
            // The resource format is filled with the playlist id, the item count and the key, in
            // that order.
            String playlistUrl = mResources.getString(R.string.url_youtube_playlist_items, playlistId, amountOfItems, mGoogleApiKey);
            L.d(TAG, "Loading youtube items: " + playlistUrl);
            listOfYoutubeItems = new ArrayList<>();
            OkHttpClient client = OkHttpClientFactory.getInstance();
            // The max-age accepts a cached copy younger than the redownload period; integer
            // division truncates, so 3600000 ms gives 3600 s and 1500 ms gives 1 s. max-stale also
            // accepts a copy up to two hours past its freshness.
            Request cachedRequest = new Request.Builder()
                    .url(playlistUrl)
                    .cacheControl(new CacheControl.Builder().maxAge(mRedownloadPeriodMs / 1000, TimeUnit.SECONDS).maxStale(2, TimeUnit.HOURS).build())
                    .build();
            // Declared outside the try so the finally block can hand it to Utils.closeResponse; it
            // is still null if newCall or execute throws.
            Response response = null;
            try {
                Call newCall = client.newCall(cachedRequest);
                response = newCall.execute();
                // A non-2xx status becomes an IOException, so it is logged like a network failure
                // and the list stays empty.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                String jsonData = response.body().string();
                JSONObject playListObject;
                playListObject = new JSONObject(jsonData);
                JSONArray items = playListObject.getJSONArray("items");
                // The list exists before the try, so if a JSONException is thrown partway through,
                // the items already added are still returned.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject video = (JSONObject) items.get(i);
                    listOfYoutubeItems.add(new YoutubeContentItem(video));
                }

            } catch (IOException e) {
                // Failures are swallowed here, so a caller cannot tell a failed load from an empty
                // playlist.
                L.e(TAG, e.getMessage(), e);

            } catch (JSONException e) {
                L.e(TAG, e.getMessage(), e);

            } finally {
                Utils.closeResponse(response);
            }
        }
        return listOfYoutubeItems;
    }
}
