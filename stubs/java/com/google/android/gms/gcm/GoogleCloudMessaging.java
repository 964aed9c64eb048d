/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of play-services-gcm 8.4.0, which no
 * registry serves. Instead of asking Google's GCM servers it derives the registration id from the
 * sender ids, the app's package name and the device's ANDROID_ID, so one app on one device gets the
 * same id for the same sender. Only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Registers the app for the given senders and returns the registration id. Blocks; must not be
     * called on the main thread.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        StringBuilder source = new StringBuilder(mContext.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
            source.append(':').append(senderId);
        }
        source.append(':').append(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return "APA91" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }

    /**
     * Unregisters the app from all senders. The ids are derived, not kept, so nothing is held here
     * to drop; the publisher server is told separately by the app.
     */
    public void unregister() throws IOException {
    }
}
