/*
 * Starts the content server, builds the splash screen and polls, up to 500 times with a 20 ms
 * sleep and a main-looper idle each time, until the ad image has a drawable. The ad is the first
 * child of the content view. No activity may start while the ad shows. After the main looper is
 * advanced by the splash_ad_duration resource, the next started intent must target the main
 * activity's component.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrotor.reader.utilities.ActivityUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import contentserver.ContentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** nord has a splash ad for every screen size: it shows for a while before the main screen. */
    @Test
    public void splashAdShowsBeforeTheMainScreenOpens() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ImageView ad = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 500 && ad.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(ad.getDrawable());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // idleFor moves Robolectric's clock forward by the resource's value in milliseconds, so
        // the test does not wait that long in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(activity.getResources().getInteger(R.integer.splash_ad_duration)));
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityUtility.getMainActivityIntent().getComponent(), main.getComponent());
    }
}
