/*
 * Tests WebPageActivity through its startWebPageActivity entry point. start lets a plain activity
 * launch the screen, checks the started intent's target and returns it, and each test builds the
 * screen from that intent. The tests check that the URL's %s placeholders are filled with the
 * customer and the app version and its host is replaced, that back first leaves full-screen video,
 * and that with every network disconnected the screen finishes with a notice.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-app web page screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageActivityTest {

    @Test
    public void loadsTheGivenUrlRewrittenAndFilledIn() {
        Intent intent = start("http://www.velrotor.example/info?customer=%s&version=%s");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();

        WebView webView = (WebView) page.findViewById(R.id.webview);
        // The expected URL has a local server's host in place of the given one, and the
        // placeholders are filled in order: customer first, then version.
        assertEquals("http://localhost:8765/info?customer=nord&version=" + Application.getVersionName(),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backLeavesFullScreenVideoBeforeGoingBack() {
        Intent intent = start("http://localhost:8765/help?customer=%s&version=%s");
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        shadowOf(webView).setCanGoBack(true);
        // A plain view and an empty callback put the screen into full-screen video. canGoBack is
        // true, so a back that navigated would be counted by the shadow.
        shadowOf(webView).getWebChromeClient().onShowCustomView(new View(page), () -> { });

        // Back is consumed, the web view is visible again and goBack is never invoked.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    /** Offline, a web URL without an asset fallback closes the screen with a notice. */
    @Test
    public void offlineWithoutFallbackFinishes() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the connectivity service reports is marked disconnected before the screen
        // is created.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Intent intent = start("http://localhost:8765/help?customer=%s&version=%s");
        // Only create() is run, and the screen must already be finishing from within it.
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, intent).create().get();

        assertTrue(page.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    private static Intent start(String url) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageActivity.startWebPageActivity(caller, url);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
