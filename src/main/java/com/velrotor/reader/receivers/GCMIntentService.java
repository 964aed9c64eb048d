package com.velrotor.reader.receivers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.NotificationHelper;

/**
 * This IntentService will handle the incoming google cloud messages push message.
 *
 */
public class GCMIntentService extends IntentService {

    /**
     * The tag for the log.
     */
    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * Creates a new GCMIntentService intent service with the tag GCMIntentService.
     */
    public GCMIntentService() {
        super("GCMIntentService"); //$NON-NLS-1$
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.d(TAG, "GCM did receive message"); //$NON-NLS-1$

        // Messages are still received when disabled; only the notification is suppressed.
        boolean isGcmEnabledDefault = Application.getAppContext().getResources().getBoolean(R.bool.google_cloud_messaging_default_value);

        boolean isGCMEnabled = ReaderPreferenceUtilities.getPreferenceBoolean("com.velrotor.reader.google_cloud_messaging_enabled", isGcmEnabledDefault);

        String message = null;

        if (intent != null && intent.getExtras() != null) {
            message = intent.getExtras().getString("message");
        }

        if (message != null && isGCMEnabled) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Open the splashScreen as the main intent when the user clicks on the notification
            Intent notificationIntent = new Intent(this, SplashScreenActivity.class);

            // And indicate that the activity was launched from the notification
            notificationIntent.putExtra("com.velrotor.reader.push_notification_message", message);
            notificationIntent.putExtra("com.velrotor.reader.is_started_from_notification", true);
            // CLEAR_TOP together with SINGLE_TOP reuses an open splash screen and delivers the
            // extras to it instead of stacking another one.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The id of the pending intent can be whatever
            int id = (int) System.currentTimeMillis();

            // The time-based request code keeps each notification's PendingIntent separate, so a
            // later message does not overwrite the extras of an earlier one.
            PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String headline = getString(R.string.notification_headline);

            Notification notification = NotificationHelper.createNotification(this, R.drawable.ic_stat_logo, headline, message, System.currentTimeMillis(), contentIntent);

            // The fixed notification id means each new message replaces the previous notification
            // instead of adding another.
            notificationManager.notify(Keys.GOOGLE_CLOUD_NOTIFICATION_ID, notification);
        }

        // Completes the work of a wakeful broadcast that was delivered to the GCMReceiver
        GCMReceiver.completeWakefulIntent(intent);
    }
}
