/*
 * Drives SettingsFragment inside SettingsActivity. Preferences are found by key through the
 * fragment in settings_container, then their listeners are called directly or their checkboxes
 * toggled. The tests cover sign-out reached from the BookmarksActivity drawer, the mobile-download
 * pair, push registration, the auto-download alarm, a storage move that finishes after the screen
 * is destroyed, and the InternalDebugActivity opened from the version entry, including its swipe
 * gate. Work posted to the main looper or run in the background is awaited through idle(), which
 * runs the looper and then sleeps 20 ms.
 */
package com.velrotor.reader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentserver.ContentServer;

/**
 * The settings screen as SettingsActivity shows it, and the internal debug screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Key of the push messaging checkbox.
     */
    private static final String PUSH = "com.velrotor.reader.google_cloud_messaging_enabled";

    @BeforeClass
    public static void startServer() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Test
    public void signOutFromTheDrawerClearsTheCredentialsFinishesAndTheDrawerNoLongerNamesTheUser() {
        // The credentials are set before BookmarksActivity is built, so its drawer shows the
        // e-mail address.
        User.setCredentials("reader@example.com", "secret");
        ActivityController<BookmarksActivity> bookmarks = Robolectric.buildActivity(BookmarksActivity.class).setup();
        TextView user = (TextView) bookmarks.get().findViewById(R.id.navdrawer_user_name);
        assertEquals("reader@example.com", user.getText().toString());
        bookmarks.get().findViewById(R.id.nav_drawer_item_settings).performClick();
        // The settings screen is built from the intent that the drawer click started; pausing and
        // stopping bookmarks places it behind settings, and restart and resume later make it
        // refresh the drawer.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(bookmarks.get()).getNextStartedActivity()).setup().get();
        bookmarks.pause().stop();
        Preference signOut = find(activity, "sign_out");
        assertEquals("reader@example.com", signOut.getSummary());

        // Calling the click listener opens a confirmation dialog, and the positive button confirms
        // the sign-out.
        signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(User.hasCredentials());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        bookmarks.restart().resume();
        // After restarting, the drawer shows the app name in place of the user.
        assertEquals(activity.getString(R.string.app_name), user.getText().toString());
    }

    @Test
    public void theAskBeforeMobileDownloadSettingKeepsItsValue() {
        SettingsActivity activity = open();
        Preference download = find(activity, "download_on_mobile_network");
        CheckBoxPreference ask = (CheckBoxPreference) find(activity, "see_mobile_network_dialog");
        assertTrue(ask.isChecked());

        // Allowing downloads on mobile disables the ask checkbox; disallowing them enables it
        // again, and it must still be checked.
        download.getOnPreferenceChangeListener().onPreferenceChange(download, true);
        assertFalse(ask.isEnabled());
        download.getOnPreferenceChangeListener().onPreferenceChange(download, false);
        assertTrue(ask.isEnabled());
        assertTrue(ask.isChecked());
    }

    @Test
    public void pushIsRegisteredAtStart_offUnregisters_onRegistersAgain() {
        Context context = RuntimeEnvironment.getApplication();
        // Registration happens at app start, so the test only waits for a non-empty id.
        waitForRegistration(context, true);
        assertTrue(CloudMessagingUtilities.getRegistrationId(context).startsWith("APA91"));
        SettingsActivity activity = open();

        ((CheckBoxPreference) find(activity, PUSH)).setChecked(false);
        waitForRegistration(context, false);
        assertEquals("", CloudMessagingUtilities.getRegistrationId(context));

        ((CheckBoxPreference) find(activity, PUSH)).setChecked(true);
        waitForRegistration(context, true);
        assertTrue(CloudMessagingUtilities.getRegistrationId(context).startsWith("APA91"));
    }

    private static void waitForRegistration(Context context, boolean registered) {
        // The loop runs while the id's emptiness equals the state being awaited: with registered
        // true, it keeps idling while the id is empty, for at most 200 rounds of about 20 ms.
        for (int i = 0; i < 200 && CloudMessagingUtilities.getRegistrationId(context).isEmpty() == registered; i++) {
            idle();
        }
    }

    @Test
    public void autoDownloadCheckboxSetsAndCancelsTheAlarm() {
        SettingsActivity activity = open();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        ((CheckBoxPreference) find(activity, "com.velrotor.reader.use_auto_download")).setChecked(true);
        idle();
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        ((CheckBoxPreference) find(activity, "com.velrotor.reader.use_auto_download")).setChecked(false);
        idle();
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
    }

    @Test
    public void aStorageMoveEndingAfterTheScreenClosedStoresTheNewLocation() {
        ReaderPreferenceUtilities.setPreferenceValue("storage_location", "INTERNAL");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The paused executor holds the AsyncTask background work until runAll, so the move can be
        // made to finish after destroy().
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Preference storage = find(controller.get(), "storage_location");

        storage.getOnPreferenceChangeListener().onPreferenceChange(storage, "EXTERNAL");
        controller.pause().stop().destroy();
        // runAll runs the background part, and idle() then delivers its main-thread completion to
        // the destroyed screen.
        executor.runAll();
        idle();

        assertEquals("EXTERNAL", ReaderPreferenceUtilities.getPreferencesString("storage_location", ""));
    }

    @Test
    public void versionOpensTheInternalDebugScreen() {
        SettingsActivity activity = open();
        Preference version = find(activity, "app_summary");
        // The version click must start InternalDebugActivity and also switch L.debug on.
        version.getOnPreferenceClickListener().onPreferenceClick(version);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternalDebugActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(L.debug);
        InternalDebugActivity debug = Robolectric.buildActivity(InternalDebugActivity.class, started).setup().get();
        assertEquals(activity.getPackageName(), ((TextView) debug.findViewById(R.id.app_id)).getText().toString());
    }

    @Test
    public void rules_signOutHiddenWithoutCredentials_namesASubscriptionNumber_debugInfoOnlyAfterTheFullSwipes() {
        // find returns null when the fragment has no preference with that key.
        assertNull(find(open(), "sign_out"));
        // A subscription number alone makes the sign-out entry appear, with the number as its
        // summary.
        User.setSubscription("100200");
        assertEquals("100200", find(open(), "sign_out").getSummary());

        InternalDebugActivity debug = Robolectric.buildActivity(InternalDebugActivity.class).setup().get();
        View overlay = debug.findViewById(R.id.internal_overlay);
        // Up, Up, Down, Down, Left, Right, Left: one short of the sequence
        int[][] moves = {{0, -1}, {0, -1}, {0, 1}, {0, 1}, {-1, 0}, {1, 0}, {-1, 0}};
        for (int[] move : moves) {
            fling(overlay, move[0], move[1]);
        }
        // Seven swipes leave the content hidden.
        assertEquals(View.GONE, debug.findViewById(R.id.content).getVisibility());

        // The eighth swipe, Right, completes the sequence and shows the content, while
        // internal_app_info stays hidden.
        fling(overlay, 1, 0);
        assertEquals(View.VISIBLE, debug.findViewById(R.id.content).getVisibility());
        assertEquals(View.GONE, debug.findViewById(R.id.internal_app_info).getVisibility());
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Looks the key up in the fragment that SettingsActivity places in settings_container.
     */
    private static Preference find(SettingsActivity activity, String key) {
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
        return fragment.findPreference(key);
    }

    /** A quick 300 px swipe in direction (dx, dy). */
    private static void fling(View view, int dx, int dy) {
        // Down at (400, 400), a move halfway at 10 ms, and up at 20 ms 300 px away; for example,
        // (0, -1) ends at (400, 100).
        long t = SystemClock.uptimeMillis();
        float x = 400, y = 400;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx * 150, y + dy * 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx * 300, y + dy * 300, 0));
    }

    /**
     * The sleep gives background threads time to post their results before the next idle; an
     * interrupt is restored rather than dropped.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
