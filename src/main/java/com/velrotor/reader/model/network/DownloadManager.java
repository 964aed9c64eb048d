package com.velrotor.reader.model.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads catalogs (issues). Starting a download stores the catalog and its article archive in
 * the database at once; the files (vector, thumbnail and backdrop of each page, the article
 * images) are then fetched by the {@link DownloadService}. The downloads of this process are kept
 * here, by catalog; the status of each is stored with its catalog, so a later process resumes the
 * pending ones. Each stored page and the end of a download are sent as a local
 * {@link #ACTION_DOWNLOAD_PROGRESS} broadcast.
 */
public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();

    /** Carries the catalog ({@link Keys#CATALOG}) and the page stored ({@link Keys#PAGE}, 0 at the end). */
    public static final String ACTION_DOWNLOAD_PROGRESS = "com.velrotor.reader.action.DOWNLOAD_PROGRESS";

    /**
     * Selection for getCatalogs; its one argument is the status as a string.
     */
    private static final String SELECT_DOWNLOAD_STATUS = "download_status = ?";

    private static final String ARCHIVE_FILE = "archive.json";

    /**
     * Static, so every DownloadManager in the process sees the same downloads, including the one
     * each service run creates. Guarded by its own lock. Insertion order makes the oldest queued
     * pending download run first.
     */
    private static final Map<Catalog, DownloadInfo> sDownloads = new LinkedHashMap<>();

    private final Context mContext;

    public DownloadManager() {
        mContext = Application.getAppContext();
    }

    public boolean startDownload(AbstractCatalogData catalogData, AuthenticateResponse authenticateResponse) {
        return startDownload(catalogData, authenticateResponse, false);
    }

    /**
     * Stores the catalog and its articles and queues its page files. An auto download leaves
     * starting the service to the caller, which holds a wake lock for it.
     */
    public boolean startDownload(AbstractCatalogData catalogData, AuthenticateResponse authenticateResponse, boolean isAutoDownload) {
        // Set first, because the stored or new catalog takes its authentication from catalogData
        // below.
        catalogData.setAuthenticateParser(authenticateResponse);
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(mContext);

        // A stored catalog keeps its row, so its bookmark and auto delete protection stay
        Catalog catalog = databaseHelper.getCatalog(catalogData.getCustomer(), catalogData.getCatalog());
        if (catalog == null) {
            catalog = new Catalog(catalogData);
            // Full at once, so the library lists it while its pages arrive
            catalog.setPartialContent(AbstractCatalogData.PartialContent.Full);
            if (databaseHelper.saveCatalog(catalog) < 0) {
                return false;
            }
        }
        catalog.copyAuthenticateParser(catalogData);

        // Stored articles are kept, so a repeated start does not fetch and insert the archive
        // again. Failing to store it fails the start before anything is queued.
        if (!databaseHelper.hasArticles(catalog, null) && !storeArchive(databaseHelper, catalog, authenticateResponse)) {
            return false;
        }

        synchronized (sDownloads) {
            DownloadInfo current = sDownloads.get(catalog);
            // A running download keeps its info, because the service thread holds it. A paused,
            // failed or finished one is replaced by a fresh pending info.
            if (current == null || current.mStatus != DownloadInfo.STATUS_RUNNING) {
                sDownloads.put(catalog, new DownloadInfo(catalog, authenticateResponse, catalog.getBytes()));
                databaseHelper.updateCatalogDownloadStatus(catalog, DownloadInfo.STATUS_PENDING);
            }
        }
        L.d(TAG, "Queued download of " + catalog);
        if (!isAutoDownload) {
            startService();
        }
        return true;
    }

    /** The download of the catalog in this process, or null if there is none. */
    public DownloadInfo getDownloadInfo(Catalog catalog) {
        synchronized (sDownloads) {
            return sDownloads.get(catalog);
        }
    }

    /**
     * Returns false when there is no download here, or when it is neither running nor pending. The
     * pause takes effect after the current file, when the fetch loop sees the new status.
     */
    public boolean pauseDownload(Catalog catalog) {
        DownloadInfo info = getDownloadInfo(catalog);
        if (info == null) {
            return false;
        }
        // Waits for the file being fetched
        synchronized (info) {
            if (info.mStatus == DownloadInfo.STATUS_RUNNING || info.mStatus == DownloadInfo.STATUS_PENDING) {
                setStatus(info, DownloadInfo.STATUS_PAUSED_BY_APP);
                return true;
            }
        }
        return false;
    }

    public boolean resumeDownload(Catalog catalog) {
        DownloadInfo info = getDownloadInfo(catalog);
        // A finished download is not restarted. A running one keeps running, and starting the
        // service again only makes a later run look for pending downloads.
        if (info == null || info.mStatus == DownloadInfo.STATUS_SUCCESS) {
            return false;
        }
        synchronized (info) {
            if (info.mStatus != DownloadInfo.STATUS_RUNNING) {
                setStatus(info, DownloadInfo.STATUS_PENDING);
            }
        }
        startService();
        return true;
    }

    /** Stops the catalog's download and removes its files and its database rows. */
    public boolean deleteDownload(Catalog catalog) {
        DownloadInfo info;
        synchronized (sDownloads) {
            // Removed first so nextPendingDownload can no longer pick it up.
            info = sDownloads.remove(catalog);
        }
        if (info != null) {
            // The status is set under the lock, so a running fetch stops after its current file
            // before the directory goes. setStatus is not used because the catalog row is deleted
            // right after.
            synchronized (info) {
                info.mStatus = DownloadInfo.STATUS_PAUSED_BY_APP;
            }
        }
        Storage storage = Storage.getInstance();
        boolean filesDeleted = storage.deleteDirectory(storage.getFile(catalog.getDirectoryForCatalog()));
        boolean rowsDeleted = DatabaseHelper.getDatabaseHelper(mContext).deleteCatalog(catalog);
        L.d(TAG, "Deleted " + catalog + ": files " + filesDeleted + ", rows " + rowsDeleted);
        // True only when both the files and the rows were deleted.
        return filesDeleted && rowsDeleted;
    }

    /** Starts the service that runs the pending downloads. */
    public void startService() {
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * Runs the pending downloads one after another, until none is left; first those that an
     * earlier process left pending, authenticated again.
     */
    void processPendingDownloads() {
        String[] pending = {String.valueOf(DownloadInfo.STATUS_PENDING)};
        for (Catalog catalog : DatabaseHelper.getDatabaseHelper(mContext).getCatalogs(pending, null, SELECT_DOWNLOAD_STATUS)) {
            // Downloads known to this process are skipped. If authentication or the start fails,
            // the row stays pending and the next service run tries again.
            if (getDownloadInfo(catalog) == null) {
                try {
                    AuthenticateResponse response = Authenticate.authenticate(catalog);
                    if (response == null || response.getError() != null || !startDownload(catalog, response, true)) {
                        L.e(TAG, "Could not resume the download of " + catalog);
                    }
                } catch (IOException e) {
                    L.e(TAG, e.getMessage(), e);
                }
            }
        }
        DownloadInfo info;
        // The map is read again after each download, so downloads queued meanwhile run in the same
        // pass.
        while ((info = nextPendingDownload()) != null) {
            download(info);
        }
    }

    /**
     * The check and the change happen under both locks, so a pause cannot slip in between. Running
     * is kept only in memory: the row stays pending, so a download cut off with its process
     * resumes in the next one.
     */
    private static DownloadInfo nextPendingDownload() {
        synchronized (sDownloads) {
            for (DownloadInfo info : sDownloads.values()) {
                synchronized (info) {
                    if (info.mStatus == DownloadInfo.STATUS_PENDING) {
                        info.mStatus = DownloadInfo.STATUS_RUNNING;
                        return info;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fetches the missing files of the pages and of the article images. Stops when the status is
     * changed, e.g. by a pause.
     */
    private void download(DownloadInfo info) {
        Catalog catalog = info.mCatalog;
        AuthenticateResponse response = info.mAuthenticateResponse;
        DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(mContext);
        Storage storage = Storage.getInstance();
        FileType thumbnailType = Screen.getThumbnailIdForScreen();
        // Counting restarts at zero. Files already stored are counted by their size, so the count
        // covers the whole catalog, not only this run.
        info.mCurrentBytes = 0;

        // The archive was stored when the download started; it counts towards the total
        boolean complete = fetchFiles(info, storage, response.getArchiveURL(1), catalog.getDirectoryForCatalog() + ARCHIVE_FILE);
        // A pause or delete ends the page loop. The article loop below has no such check, but
        // fetchFiles then returns false at once.
        for (int page = 1; page <= catalog.getPages() && info.mStatus == DownloadInfo.STATUS_RUNNING; page++) {
            // The page file comes last, so a stored page file means the page's other files are there
            complete &= fetchFiles(info, storage,
                    response.getVectorURL(page), catalog.getLocalFileLocation(FileType.VECTOR, page),
                    response.getTeaserURL(page), catalog.getLocalFileLocation(thumbnailType, page),
                    response.getBackdropURL(page), catalog.getLocalFileLocation(FileType.PAGE, page));
            // Sent for every page, even when its files failed.
            sendProgress(catalog, page);
        }
        for (Article article : databaseHelper.getArticles(catalog)) {
            for (Image image : article.getImages()) {
                complete &= fetchFiles(info, storage,
                        image.getSmall(), image.getImageLocation(image.getSmall()),
                        image.getMedium(), image.getImageLocation(image.getMedium()),
                        image.getLarge(), image.getImageLocation(image.getLarge()));
            }
        }

        // The outcome is decided under the lock. A stopped download keeps the status its pause or
        // delete set.
        synchronized (info) {
            if (info.mStatus != DownloadInfo.STATUS_RUNNING) {
                L.d(TAG, "Download of " + catalog + " stopped");
            } else if (complete) {
                setStatus(info, DownloadInfo.STATUS_SUCCESS);
                L.d(TAG, "Download of " + catalog + " done");
            } else {
                setStatus(info, DownloadInfo.STATUS_UNKNOWN_ERROR);
                L.e(TAG, "Download of " + catalog + " incomplete");
                notifyFailure(catalog);
            }
        }
        // Page 0 marks the end and is sent even when the download stopped.
        sendProgress(catalog, 0);
    }

    /**
     * Writes the status to memory and to the catalog row. Every caller shown holds the info's
     * lock.
     */
    private void setStatus(DownloadInfo info, int status) {
        info.mStatus = status;
        DatabaseHelper.getDatabaseHelper(mContext).updateCatalogDownloadStatus(info.mCatalog, status);
    }

    private void sendProgress(Catalog catalog, int page) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_DOWNLOAD_PROGRESS)
                .putExtra(Keys.CATALOG, catalog).putExtra(Keys.PAGE, page));
    }

    /** The notification has the catalog's database id, as the library cancels it by; a tap opens the library. */
    private void notifyFailure(Catalog catalog) {
        // The id is the database id cut to int. Notifications for different catalogs share this
        // one PendingIntent.
        PendingIntent library = PendingIntent.getActivity(mContext, 0, new Intent(mContext, LibraryActivity.class), 0);
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) catalog.getDatabaseID(),
                NotificationHelper.createNotification(mContext, R.drawable.ic_stat_logo, catalog.getTitle(),
                        ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.error_downloading),
                        System.currentTimeMillis(), library));
    }

    /**
     * Fetches the files, given as url and file pairs, in order; after the first that fails the
     * rest are skipped. Each is fetched under the download's lock, so a pause or a delete waits
     * for it.
     */
    private static boolean fetchFiles(DownloadInfo info, Storage storage, String... urlsAndFiles) {
        // The array must hold url and file pairs; an odd length reads past its end. The lock is
        // taken per file, so a pause can land between files of one page.
        for (int i = 0; i < urlsAndFiles.length; i += 2) {
            synchronized (info) {
                if (info.mStatus != DownloadInfo.STATUS_RUNNING || !fetchFile(info, storage, urlsAndFiles[i], urlsAndFiles[i + 1])) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stores the file unless it is stored already; no url means the issue has no such file. */
    private static boolean fetchFile(DownloadInfo info, Storage storage, String url, String file) {
        // Counted as success, so files an issue lacks do not fail the download.
        if (url == null || url.length() == 0) {
            return true;
        }
        long size;
        // An existing file is not fetched again, but its size still counts.
        if (storage.doesFileExists(file)) {
            size = storage.getFile(file).length();
        } else {
            try {
                size = storage.writeFile(URLHelper.getInputStream(url), file);
            } catch (IOException e) {
                L.e(TAG, "Could not fetch " + url, e);
                return false;
            }
            // A write of zero bytes counts as a failure.
            if (size <= 0) {
                return false;
            }
        }
        info.mCurrentBytes += size;
        // For example, 10 MB expected and 12 MB fetched raises the total to 12 MB, so progress
        // never passes 100%.
        if (info.mCurrentBytes > info.mTotalBytes) {
            info.mTotalBytes = info.mCurrentBytes;
        }
        return true;
    }

    /**
     * Fetches the article archive (JSON, described in stubs/server/contentserver/ContentServer.java)
     * into the catalog's directory, and stores its articles with their images and full-text rows,
     * its sections, categories and hit zones.
     */
    private static boolean storeArchive(DatabaseHelper databaseHelper, Catalog catalog, AuthenticateResponse response) {
        String url = response.getArchiveURL(1);
        // With no archive url there is nothing to store, and the start goes on.
        if (url == null) {
            return true;
        }
        InputStream in = Storage.getInstance().writeFileAndLoad(url, catalog.getDirectoryForCatalog() + ARCHIVE_FILE, true);
        // Null means the archive could not be fetched, and the download does not start.
        if (in == null) {
            return false;
        }
        try {
            JSONObject archive = new JSONObject(StreamHandling.getContent(in));
            List<Article> articles = new ArrayList<>();
            List<Container> rows = new ArrayList<>();

            // An article's category is the 1-based index of its section
            JSONArray sections = archive.optJSONArray("sections");
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                String name = section.optString(Section.NAME);
                rows.add(new Section(catalog, section.optInt(Section.FIRST), section.optInt(Section.LAST),
                        section.optInt(Section.WIDTH), section.optInt(Section.HEIGHT), name));
                rows.add(new Category(catalog, i + 1, name));
            }
            JSONArray articleArray = archive.optJSONArray("articles");
            for (int i = 0; articleArray != null && i < articleArray.length(); i++) {
                JSONObject item = articleArray.getJSONObject(i);
                // "refid" and "page" are required: a missing one throws and fails the whole
                // archive. The optional fields fall back to "" or 0.
                String refID = item.getString("refid");
                // The articles table keeps the authors as one byline
                StringBuilder byline = new StringBuilder();
                JSONArray bylineArray = item.optJSONArray("bylines");
                for (int j = 0; bylineArray != null && j < bylineArray.length(); j++) {
                    JSONObject author = bylineArray.getJSONObject(j);
                    // Authors "A" and "B" give "A, B".
                    byline.append(j > 0 ? ", " : "").append(author.optString("author"));
                }
                Article article = new Article(catalog, refID, item.getInt("page"), item.optInt("priority"),
                        item.optInt("category"), item.optString("external_id"), item.optString("supertitle"),
                        item.optString("title"), item.optString("subtitle"), item.optString("blurb"),
                        item.optString("content"), byline.toString(), item.optString("extra"));
                JSONArray images = item.optJSONArray("images");
                for (int j = 0; images != null && j < images.length(); j++) {
                    JSONObject image = images.getJSONObject(j);
                    article.addImage(new Image(article, image.optString(Image.SMALL), image.optString(Image.MEDIUM),
                            image.optString(Image.LARGE), image.optString(Image.CAPTION), image.optInt(Image.WIDTH),
                            image.optInt(Image.HEIGHT)));
                }
                JSONArray hitZones = item.optJSONArray("hitzones");
                for (int j = 0; hitZones != null && j < hitZones.length(); j++) {
                    JSONObject hitZone = hitZones.getJSONObject(j);
                    rows.add(new HitZone(catalog, refID, hitZone.optString(HitZone.PATH),
                            hitZone.optInt(HitZone.PAGE, article.getPage()), hitZone.optInt("z")));
                }
                articles.add(article);
            }
            // The containers are inserted only after the articles were.
            return databaseHelper.insertArticles(articles) && databaseHelper.insertContainers(rows);
        } catch (IOException | JSONException e) {
            L.e(TAG, "Could not store the archive of " + catalog, e);
            return false;
        } finally {
            // Closed on every path, including parse errors.
            Utils.closeQuietly(in);
        }
    }
}
