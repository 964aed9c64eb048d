/*
 * Closes a Closeable or an OkHttp response body, skipping null and logging an IOException from
 * close as a warning instead of throwing it.
 */
package com.velrotor.reader.utilities.image;

import com.squareup.okhttp.Response;
import com.velrotor.reader.utilities.L;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers that never throw.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                L.w(TAG, "Unable to close", e);
            }
        }
    }

    public static void closeResponse(Response response) {
        // A response without a body has nothing to close, and the body's own close errors are only
        // logged.
        if (response != null && response.body() != null) {
            closeQuietly(response.body());
        }
    }
}
