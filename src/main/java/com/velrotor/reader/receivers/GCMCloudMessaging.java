package com.velrotor.reader.receivers;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velrotor.reader.Application;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

/**
 * The Google GCM implementation.
 *
 */
public class GCMCloudMessaging implements CloudMessaging {

    /**
     * The logger tag.
     */
    private static final String TAG = GCMCloudMessaging.class.getSimpleName();

    /**
     * Registers the app for the google cloud messaging service.
     * Will store the registration id in the preferences.
     * @param context The current context.
     * @param senderId The google cloud messaging sender id used as the applications unique id to the GCM server.
     */
    public void register(Context context, String senderId) {

        GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
        try {
            // This is a blocking network call, so register must not be called on the main thread.
            String registrationId = googleCloudMessaging.register(senderId);
                // Send the registration id to the server
                CloudMessagingUtilities.sendRegisterNotification(Application.getAppContext(), registrationId);
                // Store the registration id
                CloudMessagingUtilities.storeRegistrationId(context, registrationId);

        } catch (Exception exception) {
            // Every failure, including one from sending to the server or storing the id, is only
            // logged, so the stored id is left unchanged.
            L.e(TAG, "GCM registration failed: " + exception.getMessage());
        }
    }

    /**
     * Unregisters the app for the google cloud messaging service.
     * Will clear the stored registration id in the preferences.
     * @param context The current context.
     */
    public void unregister(Context context) {

        String registrationId = CloudMessagingUtilities.getRegistrationId(context);

        // An empty stored id means the app is not registered, so nothing is sent.
        if (! registrationId.isEmpty()) {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                gcm.unregister();
                CloudMessagingUtilities.sendUnRegisterNotification(context, registrationId);
                // The stored id is cleared only after both the unregister and the server
                // notification succeed.
                CloudMessagingUtilities.storeRegistrationId(context, "");
            } catch (IOException ioException) {
                L.e(TAG, "GCM unregistration failed: " + ioException.getMessage());
            }
        }
    }
}
