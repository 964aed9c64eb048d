package com.velrotor.reader.model.network;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Context mContext;
    private DatabaseHelper mDatabase;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(ContentServer.DEFAULT_PORT);
        mContext = RuntimeEnvironment.getApplication();
        logInSubscriber(mContext);
        mDatabase = DatabaseHelper.getDatabaseHelper(mContext);
    }

    /** A subscriber's saved login; files go to the app's internal storage of this test. */
    public static void logInSubscriber(Context context) {
        context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putString("user_email", "reader@example.com").putString("user_password", "secret").commit();
        context.getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).edit()
                .putString("storage_location", "INTERNAL").commit();
    }

    /** Runs the DownloadService for the next intent the app started it with. */
    public static void runDownloadService(Context context) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(intent);
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the download has ended; returns whether progress was seen while it ran. */
    public static boolean awaitDownload(DownloadInfo info) throws InterruptedException {
        boolean sawProgress = false;
        long deadline = System.currentTimeMillis() + 60000;
        while ((info.mStatus == DownloadInfo.STATUS_PENDING || info.mStatus == DownloadInfo.STATUS_RUNNING)
                && System.currentTimeMillis() < deadline) {
            sawProgress |= info.mStatus == DownloadInfo.STATUS_RUNNING && info.mCurrentBytes > 0
                    && info.mCurrentBytes < info.mTotalBytes;
            Thread.yield();
        }
        return sawProgress;
    }

    private Catalog startDownload(int catalogNumber) throws Exception {
        Provisional issue = Provisional.getProvisional("nord", catalogNumber);
        AuthenticateResponse response = Authenticate.authenticate(issue);
        assertNull(response.getError());
        assertTrue(new DownloadManager().startDownload(issue, response));
        Catalog catalog = mDatabase.getCatalog("nord", catalogNumber);
        assertNotNull(catalog);
        return catalog;
    }

    @Test
    public void subscribersIssueIsDownloadedFullAndSearchable() throws Exception {
        Catalog catalog = startDownload(1001);
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo info = downloadManager.getDownloadInfo(catalog);

        runDownloadService(mContext);
        assertTrue(awaitDownload(info));

        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus);
        catalog = mDatabase.getCatalog("nord", 1001);
        assertEquals(AbstractCatalogData.PartialContent.Full, catalog.getPartialContent());
        Storage storage = Storage.getInstance();
        for (int page = 1; page <= catalog.getPages(); page++) {
            assertTrue(storage.doesFileExists(catalog.getLocalFileLocation(FileType.PAGE, page)));
            assertTrue(storage.doesFileExists(catalog.getLocalFileLocation(FileType.VECTOR, page)));
        }
        assertTrue(catalog.checkPagesExists());
        List<Article> found = mDatabase.search("lighthouse", catalog);
        assertEquals(1, found.size());
        assertEquals("1001-1", found.get(0).getRefID());
    }

    @Test
    public void pausedDownloadResumesToTheEndAndDeleteLeavesNothing() throws Exception {
        Catalog catalog = startDownload(1002);
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo info = downloadManager.getDownloadInfo(catalog);

        assertTrue(downloadManager.pauseDownload(catalog));
        runDownloadService(mContext);
        assertEquals(DownloadInfo.STATUS_PAUSED_BY_APP, info.mStatus);
        assertEquals(catalog.getPages(), catalog.getUndownloadedPages().size());

        assertTrue(downloadManager.resumeDownload(catalog));
        runDownloadService(mContext);
        awaitDownload(info);
        assertEquals(DownloadInfo.STATUS_SUCCESS, info.mStatus);
        assertTrue(catalog.checkPagesExists());

        assertTrue(downloadManager.deleteDownload(catalog));
        assertNull(downloadManager.getDownloadInfo(catalog));
        assertFalse(Storage.getInstance().getFile(catalog.getDirectorForCatalog()).exists());
        assertNull(mDatabase.getCatalog("nord", 1002));
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        for (String table : new String[]{"articles", "images", "sections", "hitzones", "categories", "fts_table"}) {
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db, table));
        }
    }
}
