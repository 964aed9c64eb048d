package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.model.content.Edition;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StructureParserTest {

    @Test
    public void structureParsesIntoEditionTree() throws JSONException {
        String json = "{\"folders\":["
                + "{\"customer\":\"nord\",\"folder\":\"\",\"name\":\"Nord\",\"image\":\"http://localhost:8765/img/nord.png\","
                + "\"image_front_page\":false,\"min_date\":\"2026-11-01 00:00:00\",\"max_date\":\"2026-12-13 00:00:00\",\"folders\":["
                + "{\"customer\":\"nord\",\"folder\":\"kiel\",\"name\":\"Kiel\",\"image\":\"\",\"image_front_page\":true},"
                + "{\"customer\":\"nord\",\"folder\":\"flensburg\",\"name\":\"Flensburg\",\"image\":\"\",\"image_front_page\":true,\"folders\":[]}]},"
                + "{\"customer\":\"sued\",\"folder\":\"\",\"name\":\"Sued\",\"image\":\"http://localhost:8765/img/sued.png\",\"image_front_page\":false}]}";

        Edition root = StructureParser.parseStructure("nord", json);

        assertEquals(2, root.getEditions().size());
        Edition nord = root.getEditions().get(0);
        assertEquals("Nord", nord.getName());
        assertEquals("http://localhost:8765/img/nord.png", nord.getImage());
        assertFalse(nord.isImageFrontPageImage());
        assertEquals(2, nord.getEditions().size());
        Edition kiel = nord.getEditions().get(0);
        assertEquals("nord", kiel.getCustomer());
        assertEquals("kiel", kiel.getFolderId());
        assertTrue(kiel.isImageFrontPageImage());
        assertTrue(kiel.getEditions().isEmpty());
        Edition sued = root.getEditions().get(1);
        assertEquals("sued", sued.getCustomer());
        assertEquals("Sued", sued.getName());
        assertTrue(sued.getEditions().isEmpty());
    }

    @Test(expected = JSONException.class)
    public void editionWithoutCustomerIsRejected() throws JSONException {
        StructureParser.parseStructure("nord", "{\"folders\":[{\"folder\":\"kiel\",\"name\":\"Kiel\"}]}");
    }
}
