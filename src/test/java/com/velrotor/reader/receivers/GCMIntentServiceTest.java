/*
 * Drives a GCM push end to end under Robolectric. The receive helper broadcasts the receive action
 * to the app's own package and idles the main looper so the manifest receiver runs. It then builds
 * the started service by hand and calls its handler, because the started service is only recorded,
 * not run. The tests read the posted notification, follow its pending intent into the splash
 * screen and the tracker state, or check that nothing was posted. Preference changes are not
 * undone here, so the missing-message case is checked before push is switched off.
 */
package com.velrotor.reader.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tagmanager.TagManager;
import com.velrotor.reader.SplashScreenActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * A GCM push message as the manifest delivers it: GCMReceiver, then GCMIntentService.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    @Test
    public void receivedMessagePostsNotificationThatOpensSplashScreen() {
        Notification notification = receive("New issue out");

        assertEquals("New issue out", shadowOf(notification).getContentText().toString());
        // getSavedIntent reads back the intent wrapped in the notification's PendingIntent, so the
        // extras checked below are the ones a tap would deliver.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("New issue out", opened.getStringExtra("com.velrotor.reader.push_notification_message"));
        assertTrue(opened.getBooleanExtra("com.velrotor.reader.is_started_from_notification", false));
    }

    @Test
    public void aStartFromTheNotificationReachesTheTrackersAsANotificationStart() throws Exception {
        StartApp.startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The UI_HIDDEN trim level is the signal tested here, so the next launch is seen as a
        // return from the background.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // the app goes to the background
        // settle lets the work queued by the trim run before the launch below.
        StartApp.settle();

        // Launching with the notification's saved intent and passing the splash screen reproduces
        // a user tapping the notification.
        StartApp.afterSplash(StartApp.launch(shadowOf(receive("New issue out").contentIntent).getSavedIntent()));
        assertEquals("Notification", TagManager.getInstance(app).getDataLayer().get("vl_value_app_opened_via"));
        // Only the last log line under the tag is checked, so it must be the foreground event from
        // this launch rather than an earlier one.
        List<ShadowLog.LogItem> spring = ShadowLog.getLogsForTag("SpringMobile");
        assertTrue(spring.get(spring.size() - 1).msg.contains("ac=spring.FOREGROUND"));
    }

    @Test
    public void noNotificationWhenPushIsOffOrTheMessageIsMissing() {
        // With no message extra nothing is posted; this runs before the preference change, so the
        // null here comes from the missing message alone.
        assertNull(receive(null));

        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.google_cloud_messaging_enabled", false);
        assertNull(receive("Not shown"));
    }

    /** Broadcasts a GCM message and runs the service it starts; returns notification 1337. */
    private static Notification receive(String message) {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to the app's own package, so only its manifest receivers
        // get it.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        if (message != null) {
            gcm.putExtra("message", message);
        }
        app.sendBroadcast(gcm);
        // Idling the main looper delivers the broadcast; without it the receiver would not run and
        // no service would be recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The service is created and its handler called directly on the test thread, so the
        // notification is posted before this method returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing was posted under that id, which the last test relies on.
        return shadowOf(manager).getNotification(1337);
    }
}
