/*
 * Serves a reply body that each step sets from a local HttpServer on a free port, and calls
 * AdUtility.fetchAds against it. The test then checks the ads stored by DatabaseHelper: a valid
 * ads list replaces the stored ads, while a reply that is not an ads list throws IOException and
 * leaves the earlier ads in place. A new server is started before the test and stopped after it.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdUtilityTest {

    private HttpServer mServer;
    /**
     * Read when each request arrives, so every step sets it before calling fetchAds.
     */
    private String mBody;

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mServer.createContext("/ads", exchange -> {
            byte[] body = mBody.getBytes("UTF-8");
            // The same URL returns different bodies, so replies are marked as not to be reused
            // from a cache.
            exchange.getResponseHeaders().add("Cache-Control", "no-cache");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    @Test
    public void fetchedAdsReplaceStoredAdsAndBadRepliesKeepThem() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper(context);
        // Seeds one old splash ad that the fetch must replace.
        db.replaceAds(Collections.singletonList(
                new Ad(AdTypes.SPLASH, "nord", "", null, null, "http://localhost/old.png", null, null, null)));
        String url = "http://localhost:" + mServer.getAddress().getPort() + "/ads";

        // The reply holds one SPLASH and one BANNER ad; exactly one splash for "nord" with the new
        // URL shows that the old one was replaced, not kept beside it.
        mBody = "{\"ads\":[{\"type\":\"SPLASH\",\"customer\":\"nord\",\"folder\":\"\",\"url\":\"http://localhost/new.png\",\"tracking\":\"t1\"},"
                + "{\"type\":\"BANNER\",\"customer\":\"nord\",\"url\":\"http://localhost/banner.png\"}]}";
        AdUtility.fetchAds(url, context);
        List<Ad> ads = db.getAds(AdTypes.SPLASH, null, "nord", "", null, null, true);
        assertEquals(1, ads.size());
        assertEquals("http://localhost/new.png", ads.get(0).getUrl());

        // A body that is not an ads list must make fetchAds throw IOException.
        mBody = "<ads/>";
        try {
            AdUtility.fetchAds(url, context);
            fail("no IOException for a reply that is not an ads list");
        } catch (IOException expected) {
        }
        // The broader query still finds the ad from the first fetch.
        assertEquals("http://localhost/new.png", db.getAds(null, null, "nord", null, null, null, false).get(0).getUrl());
    }
}
