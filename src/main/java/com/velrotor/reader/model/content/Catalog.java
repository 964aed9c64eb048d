package com.velrotor.reader.model.content;

import android.content.Context;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.utilities.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog (issue) stored in the database. Its files live in {@link #getDirectoryForCatalog()};
 * a page counts as downloaded when its {@link FileType#PAGE} file exists there.
 */
public class Catalog extends AbstractCatalogData {

    private static final long serialVersionUID = 6514384370716366271L;

    private static final String TAG = Catalog.class.getSimpleName();

    /** Reading positions kept per catalog. */
    public enum Bookmark {
        Page
    }

    /**
     * -1 until setDatabaseID is called. Category rows take this id, so set it before inserting
     * categories.
     */
    private long databaseID = -1;
    private PartialContent partialContent = PartialContent.Partial;
    private boolean autoDeletePrevention;
    /**
     * One slot per Bookmark constant, indexed by ordinal. Reordering the constants makes
     * serialized catalogs read bookmarks from the wrong slots.
     */
    private final int[] bookmarks = new int[Bookmark.values().length];

    public Catalog(String customer, String title, String generated, String published, int catalog, int pages, int version,
                   int width, int height, int bytes, String folderId, boolean archive, String edition) {
        super(customer, generated, published, catalog, pages, version, width, height, bytes, folderId, archive, edition);
        this.title = title;
    }

    /** A catalog for the given kiosk entry, not yet stored. */
    public Catalog(AbstractCatalogData data) {
        this(data.getCustomer(), data.getTitle(), data.getGenerated(), data.getPublished(), data.getCatalog(),
             data.getPages(), data.getVersion(), data.getWidth(), data.getHeight(), data.getBytes(),
             data.getFolderId(), data.isArchive(), data.getEdition());
        // The constructor call above does not carry the authentication answer, so it is copied
        // separately.
        copyAuthenticateParser(data);
    }

    public long getDatabaseID() {
        return databaseID;
    }

    public void setDatabaseID(long databaseID) {
        this.databaseID = databaseID;
    }

    public PartialContent getPartialContent() {
        return partialContent;
    }

    public void setPartialContent(PartialContent partialContent) {
        this.partialContent = partialContent;
    }

    public boolean getAutoDeletePrevention() {
        return autoDeletePrevention;
    }

    public void setAutoDeletePrevention(boolean autoDeletePrevention) {
        this.autoDeletePrevention = autoDeletePrevention;
    }

    public int getBookmark(Bookmark bookmark) {
        return bookmarks[bookmark.ordinal()];
    }

    public void setBookmark(Bookmark bookmark, int value) {
        bookmarks[bookmark.ordinal()] = value;
    }

    /** Takes over the other catalog's authentication answer, if it has one. */
    public void copyAuthenticateParser(AbstractCatalogData other) {
        if (other != null && other.getAuthenticateParser() != null) {
            setAuthenticateParser(other.getAuthenticateParser());
        }
    }

    /** The storage-relative directory of this catalog's files, ending with a separator. */
    public String getDirectoryForCatalog() {
        // Depends only on customer and catalog number, so catalogs that are equal by equals share
        // one directory.
        return Application.getAppContext().getString(R.string.local_url_kiosk, customer, catalog);
    }

    public String getLocalFileLocation(FileType fileType, int page) {
        return getDirectoryForCatalog() + Application.getAppContext().getString(fileType.getValue(), page);
    }

    /** The pages (1-based) whose page file is not stored yet. */
    public List<Integer> getUndownloadedPages() {
        List<Integer> undownloaded = new ArrayList<>();
        Storage storage = Storage.getInstance();
        // Checks storage for every page on each call. A catalog with 0 pages has no undownloaded
        // pages.
        for (int page = 1; page <= getPages(); page++) {
            if (!storage.doesFileExists(getLocalFileLocation(FileType.PAGE, page))) {
                undownloaded.add(page);
            }
        }
        return undownloaded;
    }

    /**
     * Also true for a catalog with 0 pages.
     */
    public boolean checkPagesExists() {
        return getUndownloadedPages().isEmpty();
    }

    /** The cover width in pixels to load a thumbnail at. */
    public int getWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.catalog_cover_width);
    }

    /** The cover height in pixels, keeping the catalog's aspect ratio. */
    public int getHeight(Context context) {
        int width = getWidth(context);
        // Scales the cover width by the catalog's height over width: width 200 with a 1000x1500
        // catalog gives 300. The float cast keeps the fraction. With no stored width, the cover is
        // square.
        return getWidth() > 0 ? Math.round((float) width * getHeight() / getWidth()) : width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Catalog other = (Catalog) o;
        // Identity is customer plus catalog number only; version, pages and database id are
        // ignored.
        return catalog == other.catalog && (customer != null ? customer.equals(other.customer) : other.customer == null);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal catalogs hash alike.
        return 31 * (customer != null ? customer.hashCode() : 0) + catalog;
    }
}
