/*
 * Static helpers for HTTP and url strings. One opens a GET response body as a stream through the
 * shared OkHttp client, one splits a Uri's query into decoded key-value pairs, and one checks for
 * an http or https prefix. The methods share no state.
 */
package com.velrotor.reader.model.network;

import android.net.Uri;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class for establishing URL connection and check the received file.
 */
public final class URLHelper {

    private static final String TAG = URLHelper.class.getSimpleName();

    private URLHelper() {}

    /**
     * The caller owns the returned stream and must close it. A non-success reply closes its body
     * and throws HttpException with the status code. Failures are logged as warnings and rethrown.
     */
    public static InputStream getInputStream(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient client = OkHttpClientFactory.getInstance();
        try {
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.body().close();
                throw new HttpException(response.code(),
                                "Unexpected code " + response);
            }

            return response.body().byteStream();
        } catch (IOException e) {
            L.w(TAG, e.getMessage(), e);
            throw e;
        }
    }

    /* Returns a map of all the key-value pairs parameters in the url */
    public static Map<String, String> splitQuery(Uri uri) {
        // Insertion order follows the query. A repeated key keeps its first position but takes the
        // last value, so "a=1&b&a=3" gives {a=3, b=""}.
        Map<String, String> queryPairs = new LinkedHashMap<String, String>();
        String query = uri.getQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // A pair without "=" is a key with an empty value
                int idx = pair.indexOf("=");
                try {
                    queryPairs.put(URLDecoder.decode(idx < 0 ? pair : pair.substring(0, idx),
                                    "UTF-8"),
                                    URLDecoder.decode(idx < 0 ? "" : pair.substring(idx + 1),
                                                    "UTF-8"
                                    ));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    L.d(TAG, "unsupported encoding", e);
                }
            }
        }
        return queryPairs;
    }

    /** Returns true if the url is valid */
    public static boolean isValidUrl(String urlString) {
        if (urlString == null || urlString.length() == 0) {
            return false;
        }

        if (urlString.equals("http://") || urlString.equals("https://")) {
            return false;
        }

        if (urlString.startsWith("http://") || urlString.startsWith(
                        "https://")) {
            return true;
        }
        return false;
    }

}
