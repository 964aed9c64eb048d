package com.velrotor.reader.model.content.parsers;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The region tree itself is checked through the kiosk's region picker (KioskActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class StructureParserTest {

    @Test(expected = JSONException.class)
    public void editionWithoutCustomerIsRejected() throws JSONException {
        // The folder has "folder" and "name" but no "customer", which has to raise JSONException.
        StructureParser.parseStructure("nord", "{\"folders\":[{\"folder\":\"kiel\",\"name\":\"Kiel\"}]}");
    }
}
