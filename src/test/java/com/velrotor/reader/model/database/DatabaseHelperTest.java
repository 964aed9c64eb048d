/*
 * Exercises the database helper against the app's database. A catalog stored with its articles,
 * images, sections and hit zones reads back equal. Full-text search matches word starts in article
 * text only, and a template package is limited to one row per customer and folder. The
 * storeCatalog helper saves a catalog plus one article per content string, each article with one
 * image, and asserts that the bulk insert succeeds.
 */
package com.velrotor.reader.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper mDb;

    @Before
    public void setUp() {
        mDb = DatabaseHelper.getDatabaseHelper(Application.getAppContext());
    }

    /**
     * Article i gets the reference "ref" plus i and the index i + 1, so contents[0] becomes "ref0"
     * with index 1; full switches the catalog to the Full partial-content state before it is
     * saved.
     */
    private Catalog storeCatalog(int number, String published, boolean full, String... contents) {
        Catalog catalog = new Catalog("nord", "Nord " + number, "", published, number, 4, 1, 1024, 1400, 1000, "f1", false, "Main");
        if (full) {
            catalog.setPartialContent(AbstractCatalogData.PartialContent.Full);
        }
        mDb.saveCatalog(catalog);
        List<Article> articles = new ArrayList<>();
        for (int i = 0; i < contents.length; i++) {
            Article article = new Article(catalog, "ref" + i, i + 1, 5, 0, "", "", "Title " + i, "", "", contents[i], "", "");
            article.addImage(new Image(article, "s.jpg", "m.jpg", "l.jpg", "<b>Harbour</b>", 400, 300));
            articles.add(article);
        }
        assertTrue(mDb.insertArticles(articles));
        return catalog;
    }

    @Test
    public void catalogWithItsPartsIsStoredAndReadBack() {
        Catalog catalog = storeCatalog(7, "2016-03-05", true, "<p>First</p>", "<p>Second</p>");
        assertTrue(mDb.insertContainers(Arrays.asList(new Section(catalog, 1, 2, 1024, 1400, "News"),
                new HitZone(catalog, "ref0", "0,0 10,10", 1, 2))));

        Catalog stored = mDb.getCatalog("nord", 7);
        // The read-back catalog must equal the saved one and also keep its title and its Full
        // partial-content state.
        assertEquals(catalog, stored);
        assertEquals("Nord 7", stored.getTitle());
        assertEquals(AbstractCatalogData.PartialContent.Full, stored.getPartialContent());
        List<Article> articles = mDb.getArticles(stored);
        assertEquals(2, articles.size());
        assertEquals("<p>Second</p>", articles.get(1).getRawContent());
        assertEquals("m.jpg", articles.get(0).getImages().get(0).getMedium());
        assertEquals("News", mDb.getSections(stored).get(0).getName());
        assertEquals("0,0 10,10", mDb.getHitZones(stored, 1).get(0).getPath());
        // An issue number that was never stored gives null rather than an exception.
        assertNull(mDb.getCatalog("nord", 8));
    }

    @Test
    public void searchTakesWordStartsAndIgnoresQuerySyntax() {
        Catalog catalog = storeCatalog(1, "2016-03-01", true, "<p>Berlin-Mitte</p>");
        // A typed start of a word matches; markup and the index's own id columns do not.
        assertEquals(1, mDb.search("Berl", catalog).size());
        // The leading quote and the trailing minus are treated as plain text, not as query
        // operators, so "mitte" still matches the second part of the hyphenated word.
        assertEquals(1, mDb.search("\"mitte -", catalog).size());
        // The letter p appears only in the paragraph tags, so the lack of a hit shows that markup
        // is not indexed.
        assertTrue(mDb.search("p", catalog).isEmpty());
        assertTrue(mDb.search(String.valueOf(catalog.getDatabaseID()), catalog).isEmpty());
        // A lone quote and star form no word, so the search returns nothing and raises no query
        // error.
        assertTrue(mDb.search("\"*", catalog).isEmpty());
    }

    @Test
    public void templatePackageIsUniquePerCustomerAndFolder() {
        TemplatePackage templatePackage = new TemplatePackage("nord", "f1", 3, "http://localhost:8765/t.zip");
        assertTrue(mDb.insertContainer(templatePackage) >= 0);
        // A second package for the same customer and folder is refused with a negative id, and the
        // stored generation stays 3.
        assertTrue(mDb.insertContainer(new TemplatePackage("nord", "f1", 4, "x")) < 0);
        assertEquals(3, mDb.getTemplatePackage("nord", "f1").getGeneration());
        assertTrue(mDb.deleteTemplatePackage(templatePackage));
        // Once the package is deleted, the lookup gives null.
        assertNull(mDb.getTemplatePackage("nord", "f1"));
    }
}
