/*
 * Checks that the customer prefix comes from the stored preference when one is set, and from a
 * resource otherwise.
 */
package com.velrotor.reader.utilities;

import static org.junit.Assert.assertEquals;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringHelperTest {

    @Test
    public void customerPrefixComesFromPreferenceElseResource() {
        // With no preference stored, the resource value "nord" is returned.
        assertEquals("nord", StringHelper.getCustomerPrefix());

        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.default_customer_prefix", "syd");

        assertEquals("syd", StringHelper.getCustomerPrefix());
    }
}
