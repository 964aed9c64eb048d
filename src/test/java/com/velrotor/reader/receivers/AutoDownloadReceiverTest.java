/*
 * Tests the automatic download alarm. With auto download on, WiFi connected and local time moved
 * to between two and three in the morning, building the receiver schedules a wake-up alarm for
 * three o'clock. Firing that alarm downloads today's issue and moves the next alarm to midnight. A
 * refused login or a folder without issues still starts the service and keeps the alarm at three
 * o'clock today. Each test changes the JVM's default time zone, and tearDown restores it.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadManagerTest;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoDownloadReceiverTest {

    private Context mContext;
    private DatabaseHelper mDatabase;
    /**
     * The default time zone from before the test, which tearDown puts back because onWifiAt2am
     * changes it for the whole JVM.
     */
    private TimeZone mTimeZone;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        mContext = RuntimeEnvironment.getApplication();
        DownloadManagerTest.logInSubscriber(mContext);
        mDatabase = DatabaseHelper.getDatabaseHelper(mContext);
        mTimeZone = TimeZone.getDefault();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void alarmIsSetForNextSlotAndDownloadsTodaysIssueOnWifi() throws Exception {
        onWifiAt2am();
        // Building the receiver is enough to schedule the alarm checked below.
        new AutoDownloadReceiver(mContext);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Trigger times are compared in whole seconds, matching slot, which drops the
        // milliseconds.
        assertEquals(slot(0, 3), alarm.getTriggerAtMs() / 1000);

        alarms.fireAlarm(alarm);
        long deadline = System.currentTimeMillis() + 60000;
        // peekNextStartedService leaves the intent in place for runDownloadService to take; the
        // loop idles the main looper for up to 60 seconds until a service has been started.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Catalog> catalogs = mDatabase.getCatalogs(null, null, null);
        // The kiosk stored a single catalog, and it carries today's date in the shifted time zone.
        assertEquals(1, catalogs.size());
        Catalog today = catalogs.get(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()), today.getPublished());
        DownloadInfo info = new DownloadManager().getDownloadInfo(today);
        DownloadManagerTest.runDownloadService();
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus);
        assertTrue(today.checkPagesExists());
        // Once a download is issued the next alarm is at midnight
        assertEquals(slot(1, 0), alarms.getNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    @Test
    public void aRefusedLoginOrAnEmptyKioskStartsTheServiceAndRetriesAtTheNextSlot() throws Exception {
        onWifiAt2am();
        new AutoDownloadReceiver(mContext);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

        // The guest may not read today's issue
        User.setCredentials("guest@example.com", "guest");
        // A refused login still starts the service, and the next alarm stays at three o'clock
        // today instead of moving to midnight.
        fire(alarms);
        assertEquals(slot(0, 3), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);

        // A region whose folder has no issues yet
        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_folder_id", "land");
        fire(alarms);
        assertEquals(slot(0, 3), alarms.peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    /** Local time is now between 02:00 and 03:00, so the next slot is 03:00 today; auto download is on and WiFi up. */
    private void onWifiAt2am() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the GMT offset that makes local time two o'clock: with UTC hour 20, (2 - 20) % 24
        // is -18, +24 then % 24 gives 6, so GMT+6; with UTC hour 4 it gives 22, which is above 14
        // and becomes GMT-2, and 4 - 2 = 2.
        int offset = ((2 - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset > 14 ? "-" + (24 - offset) : "+" + offset)));
        // Committed synchronously, so auto download is stored as on before the receiver is built.
        mContext.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.velrotor.reader.use_auto_download", true).commit();

        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected WiFi network, set both as the WiFi entry and as the active network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /** Fires the next alarm and waits until the receiver has started the download service. */
    private static void fire(ShadowAlarmManager alarms) throws Exception {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // getNextStartedService takes the intent off the queue, so each fire waits for a new
        // start.
        DownloadManagerTest.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
    }

    /** The time in seconds of the hour on today plus days. */
    private static long slot(int days, int hour) {
        // Uses the default time zone; days are added before the hour, minute and second are set,
        // and the leftover milliseconds vanish in the division, so slot(0, 3) is three o'clock
        // today and slot(1, 0) the coming midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }
}
