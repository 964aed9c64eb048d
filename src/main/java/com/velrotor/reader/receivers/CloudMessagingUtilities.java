/*
 * Handles push registration around one shared GCMCloudMessaging instance. register and unregister
 * hand the blocking CloudMessaging calls to AsyncTask's shared thread pool, passing the
 * application context. The registration id is kept in the app's shared preferences. The send
 * helpers fill the url_push_register or url_push_unregister resource with the customer prefix, the
 * URL-encoded id and the android string, then read the answer; an IOException from the request
 * reaches the caller.
 */
package com.velrotor.reader.receivers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;

/**
 * Push registration: registers with the cloud messaging service off the main thread, tells the
 * publisher server (url_push_register / url_push_unregister) and keeps the registration id.
 */
public final class CloudMessagingUtilities {

    private static final String TAG = CloudMessagingUtilities.class.getSimpleName();

    /**
     * The preference key under which the id is kept; getRegistrationId and storeRegistrationId
     * both use it, so changing it loses any stored id.
     */
    private static final String PROPERTY_REG_ID = "com.velrotor.reader.gcm_registration_id";

    private static final CloudMessaging sCloudMessaging = new GCMCloudMessaging();

    private CloudMessagingUtilities() {
    }

    /**
     * Registers in the background; nothing happens without a sender id.
     */
    public static void register(Context context) {
        // The background task captures only the application context, so it does not keep a caller
        // such as an activity alive while registration blocks.
        final Context appContext = context.getApplicationContext();
        final String senderId = appContext.getString(R.string.google_cloud_messaging_app_sender_id);
        // When the sender id resource is empty, push is turned off and no task is queued.
        if (senderId.isEmpty()) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sCloudMessaging.register(appContext, senderId);
            }
        });
    }

    /**
     * Unregisters in the background.
     */
    public static void unregister(Context context) {
        final Context appContext = context.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                sCloudMessaging.unregister(appContext);
            }
        });
    }

    /**
     * The stored registration id, "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(ReaderPreferenceUtilities.PREFERENCES, Context.MODE_PRIVATE)
                .getString(PROPERTY_REG_ID, "");
    }

    public static void storeRegistrationId(Context context, String registrationId) {
        // commit writes the preference synchronously, so a getRegistrationId call made after this
        // returns sees the new id.
        context.getSharedPreferences(ReaderPreferenceUtilities.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static void sendRegisterNotification(Context context, String registrationId) throws IOException {
        send(context, R.string.url_push_register, registrationId);
    }

    public static void sendUnRegisterNotification(Context context, String registrationId) throws IOException {
        send(context, R.string.url_push_unregister, registrationId);
    }

    /**
     * GETs the push URL for the current customer; a non-2xx answer throws.
     */
    private static void send(Context context, int urlResource, String registrationId) throws IOException {
        // Uri.encode escapes the id so that characters such as '/' or '?' cannot break the URL.
        // The three values fill the resource's format arguments in order.
        String url = context.getString(urlResource, StringHelper.getCustomerPrefix(), Uri.encode(registrationId),
                context.getString(R.string.android));
        L.d(TAG, "Push registration " + url);
        // The answer is only logged; its content does not change the outcome.
        String answer = StreamHandling.getContent(URLHelper.getInputStream(url));
        L.d(TAG, "Push registration answer " + answer);
    }
}
