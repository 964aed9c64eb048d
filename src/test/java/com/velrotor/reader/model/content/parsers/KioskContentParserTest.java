/*
 * Checks the kiosk list parser. Issues built by a helper come back newest first, with their front
 * page URL and products. An issue lacking an images object is dropped while the rest stay. A top
 * level that is not an object holding items makes the constructor throw IOException.
 */
package com.velrotor.reader.model.content.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrotor.reader.model.content.Provisional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskContentParserTest {

    /**
     * The image URL ends in the catalog number, so each parsed issue can be matched to its input;
     * extra is spliced in before the closing brace and must start with a comma when it is not
     * empty.
     */
    private static String issue(int catalog, String published, String extra) {
        return "{\"customer\":\"nord\",\"published\":\"" + published + "\",\"catalog\":" + catalog
                + ",\"pages\":40,\"version\":1,\"width\":1024,\"height\":1400,\"bytes\":1000,\"folder\":\"f1\",\"edition\":\"Main\","
                + "\"images\":{\"sections\":[{\"page\":1,\"url\":\"http://localhost:8765/img/" + catalog + "-1.jpg\"}]}" + extra + "}";
    }

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes());
    }

    @Test
    public void issueListParsesNewestFirstWithFrontPagesAndProducts() throws IOException {
        // The issues are given as 11, 13, 12, so getting 13, 12, 11 back shows that the parser
        // sorts them rather than keeping input order.
        String json = "{\"items\":[" + issue(11, "2026-12-11", "") + ","
                + issue(13, "2026-12-13", ",\"products\":[{\"product_id\":\"p13\",\"type\":\"singleissue\"}]") + ","
                + issue(12, "2026-12-12", "") + "]}";

        List<Provisional> provisionals = new KioskContentParser(stream(json)).getProvisionals();

        assertEquals(3, provisionals.size());
        assertEquals(13, provisionals.get(0).getCatalog());
        assertEquals(12, provisionals.get(1).getCatalog());
        assertEquals(11, provisionals.get(2).getCatalog());
        assertEquals("http://localhost:8765/img/13-1.jpg", provisionals.get(0).getOnlineFrontPage());
        assertEquals("p13", provisionals.get(0).getProducts().get(0).getProductId());
        // An issue without a products key yields an empty list, not null.
        assertTrue(provisionals.get(1).getProducts().isEmpty());
    }

    @Test
    public void invalidIssueIsSkippedButInvalidListFails() throws IOException {
        // An issue without "images" is dropped, the others stay.
        String json = "{\"items\":[" + issue(1, "2026-12-01", "").replace("\"images\"", "\"pictures\"") + ","
                + issue(2, "2026-12-02", "") + "]}";
        List<Provisional> provisionals = new KioskContentParser(stream(json)).getProvisionals();
        assertEquals(1, provisionals.size());
        assertEquals(2, provisionals.get(0).getCatalog());

        // A bare array, an object with a key other than items, and XML must all fail, and the
        // exception comes from the constructor itself, before getProvisionals is called.
        for (String bad : new String[]{"[" + issue(1, "2026-12-01", "") + "]", "{\"issues\":[]}", "<kiosk/>"}) {
            try {
                new KioskContentParser(stream(bad));
                fail("no IOException for " + bad);
            } catch (IOException expected) {
            }
        }
    }
}
