/*
 * Checks that a deep link's query is split into its parameters in order, with a key that has no
 * equals sign kept as an empty string.
 */
package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The query of a deep link split into its parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class URLHelperTest {

    @Test
    public void aParameterWithoutValueIsKeptEmpty() {
        // The expected text is the map's toString, so the map must keep insertion order.
        assertEquals("{refid=1001-1, fromPush=, page=2}",
                URLHelper.splitQuery(Uri.parse("velrotor://issue?refid=1001-1&fromPush&page=2")).toString());
    }
}
