/*
 * Checks that the auto-delete pass removes an issue that is not protected from deletion, both its
 * database row and its directory on storage. An issue marked to prevent auto deletion keeps its
 * row and its page file. A helper stores each issue and writes a one-byte first page, so each
 * issue has a file on storage that can be removed.
 */
package com.velrotor.reader.activityhelper;

import android.content.Context;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

    /**
     * Both issues get the same constructor values apart from the number, including a published
     * value far in the past, so only the protection flag separates the issue that goes from the
     * one that stays.
     */
    private Catalog storeCatalog(DatabaseHelper database, int number, boolean protectedFromDelete) throws Exception {
        Catalog catalog = new Catalog("nord", "Nord", null, "2000-01-01", number, 1, 1, 480, 640, 1, "", false, "Nord");
        catalog.setAutoDeletePrevention(protectedFromDelete);
        database.saveCatalog(catalog);
        Storage.getInstance().writeFile(new ByteArrayInputStream(new byte[]{1}), catalog.getLocalFileLocation(FileType.PAGE, 1));
        return catalog;
    }

    @Test
    public void removesOldUnprotectedIssueAndKeepsProtectedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The preferences are committed synchronously, so internal storage and an auto-delete
        // value of "7" are stored before AutoDelete is built and run.
        context.getSharedPreferences(ReaderPreferences.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("storage_location", "INTERNAL").putString(ReaderPreferences.AUTO_DELETE, "7").commit();
        DatabaseHelper database = DatabaseHelper.getDatabaseHelper(context);
        Catalog old = storeCatalog(database, 1, false);
        Catalog kept = storeCatalog(database, 2, true);

        // run is called directly on the test thread, so the assertions below see its result with
        // no waiting.
        new AutoDelete(context).run();

        Storage storage = Storage.getInstance();
        assertNull(database.getCatalog("nord", 1));
        // The whole issue directory must be gone, not just its page file.
        assertFalse(storage.getFile(old.getDirectoryForCatalog()).exists());
        assertNotNull(database.getCatalog("nord", 2));
        assertTrue(storage.doesFileExists(kept.getLocalFileLocation(FileType.PAGE, 1)));
    }
}
