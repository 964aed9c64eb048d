package com.velrotor.reader.model.content.parsers;

import android.content.res.Resources;
import android.text.TextUtils;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Loads the customer structure: the editions (regions) of a customer, each with its own child
 * editions. The JSON is {"folders":[{"customer","folder","name","image","image_front_page",
 * "min_date","max_date","folders":[...]}, ...]}.
 */
public class StructureParser {

    private static final String TAG = StructureParser.class.getSimpleName();

    private static final String FOLDERS = "folders";
    private static final String CUSTOMER = "customer";
    private static final String FOLDER = "folder";
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    private static final String IMAGE_FRONT_PAGE = "image_front_page";

    private StructureParser() {
    }

    /**
     * Fetches the structure of the given prefix; an empty prefix asks for the main prefix, or the
     * customer prefix when there is no main prefix.
     *
     * @return the root edition, whose children are the top-level editions
     * @throws IOException on a network error, a non-2xx reply or a body that is not a structure
     */
    public static Edition getStructure(String structurePrefix) throws IOException {
        final Resources res = Application.getAppContext().getResources();
        String prefix = structurePrefix;
        // A null or empty prefix falls back to main_prefix, then to customer_prefix. The chosen
        // prefix becomes the root's customer.
        if (TextUtils.isEmpty(prefix)) {
            prefix = res.getString(R.string.main_prefix);
            if (TextUtils.isEmpty(prefix)) {
                prefix = res.getString(R.string.customer_prefix);
            }
        }

        // Treated as milliseconds. Integer division drops the remainder, so 90500 gives 90 seconds
        // and anything under 1000 gives 0.
        final int structureReDownloadPeriod = res.getInteger(R.integer.structure_xml_redownload_period);
        final int customStructureVersion = res.getInteger(R.integer.structure_custom_version);
        String customStructureVersionStr = "";
        // 0 means no custom version, so the URL gets no version parameter.
        if (customStructureVersion != 0) {
            customStructureVersionStr = String.format("&version=%d", customStructureVersion);
        }
        final String url = res.getString(R.string.url_structure_json_source, prefix, customStructureVersionStr);

        final OkHttpClient client = OkHttpClientFactory.getInstance();
        // maxAge lets OkHttp answer from its cache within the period. maxStale also accepts a
        // cached reply up to that long after it expires.
        final Request request =
                new Request.Builder().cacheControl(
                        new CacheControl.Builder().maxAge(structureReDownloadPeriod / 1000, TimeUnit.SECONDS)
                                .maxStale(structureReDownloadPeriod / 1000, TimeUnit.SECONDS).build()).url(url).build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-2xx reply is an error even when it has a body.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            return parseStructure(prefix, response.body().string());
        } catch (JSONException e) {
            L.e(TAG, "JSONException: " + e.getMessage(), e);
            // Parse errors are rethrown as IOException, so callers handle a single failure type.
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs on every path, including the non-2xx throw.
            Utils.closeResponse(response);
        }
    }

    /**
     * Builds the edition tree; the root carries the requested prefix and has no folder or name.
     * An edition without "folders" has no children.
     */
    static Edition parseStructure(String prefix, String json) throws JSONException {
        // Empty folder, name and image mark the root.
        Edition root = new Edition(prefix, "", "", "", false);
        addEditions(root, new JSONObject(json).getJSONArray(FOLDERS));
        return root;
    }

    private static void addEditions(Edition parent, JSONArray folders) throws JSONException {
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            // customer is required for every folder, and a missing one fails the whole structure.
            // The other fields default to "" or false.
            Edition edition = new Edition(folder.getString(CUSTOMER), folder.optString(FOLDER), folder.optString(NAME),
                    folder.optString(IMAGE), folder.optBoolean(IMAGE_FRONT_PAGE));
            // Recurses once per nesting level, so stack depth grows with the depth of the
            // structure.
            JSONArray children = folder.optJSONArray(FOLDERS);
            if (children != null) {
                addEditions(edition, children);
            }
            // Children are filled in before the edition is added to its parent.
            parent.addEdition(edition);
        }
    }
}
