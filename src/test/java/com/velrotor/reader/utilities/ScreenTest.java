/*
 * Checks Screen.calculateDensitySize on an hdpi screen.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void densitySizeOnA240DpiScreenIsOneAndAHalfTimesTheSize() {
        // hdpi is 240 dpi, 1.5 times the 160 dpi baseline, so 10 becomes 15.
        assertEquals(15, Screen.calculateDensitySize(RuntimeEnvironment.getApplication(), 10));
    }
}
