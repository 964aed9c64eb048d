package com.velrotor.reader.model.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.parsers.StructureParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import contentserver.ContentServer;

/**
 * The app's own request code against the content server stand-in (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {

    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @BeforeClass
    public static void startServer() throws IOException {
        ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    @Test
    public void issueListFollowsCustomerAndDate() throws IOException {
        List<Provisional> latest = Provisional.getProvisionals("sued", "", "", Bias.EMPTY);
        assertFalse(latest.isEmpty());
        assertEquals(TODAY, latest.get(0).getPublished());
        for (Provisional provisional : latest) {
            assertEquals("sued", provisional.getCustomer());
        }

        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000));
        List<Provisional> newer = Provisional.getProvisionals("nord", "", yesterday, Bias.FUTURE);
        assertFalse(newer.isEmpty());
        for (Provisional provisional : newer) {
            assertTrue(provisional.getPublished().compareTo(yesterday) > 0);
        }
    }

    @Test
    public void authenticationGrantsSubscriberAndRefusesOthers() throws IOException {
        AuthenticateResponse subscriber = Authenticate.authenticate("nord", 1001, "reader@example.com", "secret", "", "", "", "small");
        assertTrue(subscriber.isSuccessful());
        assertEquals("http://localhost:8765/page/nord/1001/2.png", subscriber.getBackdropURL(2));

        assertFalse(Authenticate.authenticate("nord", 1001, "reader@example.com", "wrong", "", "", "", "small").isSuccessful());
        assertFalse(Authenticate.authenticate("nord", 1001, "guest@example.com", "guest", "", "", "", "small").isSuccessful());
    }

    @Test
    public void structureListsRegionsOfTheMainEdition() throws IOException {
        List<Edition> editions = StructureParser.getStructure("nord").getEditions();
        assertEquals("nord", editions.get(0).getCustomer());
        assertEquals(3, editions.get(0).getEditions().size());
        assertEquals("sued", editions.get(0).getEditions().get(2).getCustomer());
    }

    @Test
    public void archiveSearchFindsTheArticleHoldingTheWord() throws IOException {
        String url = Application.getAppContext().getString(R.string.url_search, "lighthouse", TODAY, "", "", "", 0, "nord", "");
        ArchiveSearchResultSet results = new ArchiveSearchParser(URLHelper.getInputStream(url), Application.getAppContext()).getResultSet();

        assertNotNull(results);
        assertEquals(1, results.getResults());
        ArchiveSearchResult result = results.getSearchResults().get(0);
        assertEquals(1001, result.getCatalogNumber());
        assertEquals(1, result.getPage());
    }
}
