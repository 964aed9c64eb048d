/*
 * Owns the app's SQLite schema and every read and write against it, and hands out one shared
 * instance per application context. A catalog is saved first to obtain a database id. Its
 * articles, images and full-text index rows are then inserted against that id, and its sections,
 * hit zones and categories are read back by it. Deleting a catalog removes its index rows
 * explicitly and relies on cascading foreign keys for the rows that reference it. Multi-row writes
 * run in one transaction so that a failure leaves no partial data, and bookmarks keep a serialized
 * copy of the article apart from the catalog rows.
 */
package com.velrotor.reader.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.Application;
import com.velrotor.reader.fragments.search.XMLSearch;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.AdTypes;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Category;
import com.velrotor.reader.model.content.Container;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database: downloaded catalogs with their articles, images, sections,
 * categories and hit zones, the full-text index of the articles, teasers, ads, template packages
 * and bookmarked articles.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "reader.db";
    private static final int DATABASE_VERSION = 1;

    public static final String CATALOG_TABLE_NAME = "catalogs";
    public static final String ARTICLE_TABLE_NAME = "articles";
    public static final String BOOKMARK_TABLE_NAME = "bookmarks";

    /**
     * Column names shared by the catalogs, articles and bookmarks tables and the full-text rows.
     * One constant names the same column in every table it appears in; TITLE, for example, is used
     * in catalogs, articles and the index.
     */
    private static final String CATALOG_ID = "catalogID";
    private static final String ARTICLE_ID = "article_id";
    private static final String CUSTOMER = "customer";
    private static final String CATALOG = "catalog";
    private static final String TITLE = "title";
    private static final String GENERATED = "generated";
    private static final String PUBLISHED = "published";
    private static final String PAGES = "pages";
    private static final String VERSION = "version";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String BYTES = "bytes";
    private static final String FOLDER = "folder";
    private static final String ARCHIVE = "archive";
    private static final String EDITION = "edition";
    private static final String PARTIAL_CONTENT = "partialcontent";
    private static final String STAR = "star";
    private static final String BOOKMARK_PAGE = "bookmark_page";
    private static final String BOOKMARKED_ARTICLE = "article";
    private static final String DOWNLOAD_STATUS = "download_status";

    private static final String REFID = "refid";
    private static final String PAGE = "page";
    private static final String PRIORITY = "priority";
    private static final String CATEGORY = "category";
    private static final String EXTERNAL_ID = "external_id";
    private static final String SUPERTITLE = "supertitle";
    private static final String SUBTITLE = "subtitle";
    private static final String BLURB = "blurb";
    private static final String CONTENT = "content";
    private static final String BYLINE = "byline";
    private static final String EXTRA = "extra";
    private static final String IMAGE_CAPTIONS = "image_captions";

    /** star is the auto-delete prevention flag: 1 = protected. download_status is a DownloadInfo status. */
    private static final String CREATE_CATALOG_TABLE = "CREATE TABLE IF NOT EXISTS " + CATALOG_TABLE_NAME + " ("
            + CATALOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CUSTOMER + " text NOT NULL, "
            + CATALOG + " int NOT NULL, "
            + TITLE + " text, "
            + GENERATED + " text, "
            + PUBLISHED + " text, "
            + PAGES + " int, "
            + VERSION + " int, "
            + WIDTH + " int, "
            + HEIGHT + " int, "
            + BYTES + " int, "
            + FOLDER + " text, "
            + ARCHIVE + " int, "
            + EDITION + " text, "
            + PARTIAL_CONTENT + " text, "
            + STAR + " int NOT NULL DEFAULT 0, "
            + BOOKMARK_PAGE + " int NOT NULL DEFAULT 0, "
            + DOWNLOAD_STATUS + " int NOT NULL DEFAULT 0, "
            + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ")"
            + ")";

    /**
     * Each article row points at its catalog through catalogID. With foreign keys switched on in
     * onConfigure, deleting the catalog row deletes its articles as well. Article ids come from
     * AUTOINCREMENT, are also written into the index rows, and are read back by search.
     */
    private static final String CREATE_ARTICLE_TABLE = "CREATE TABLE IF NOT EXISTS " + ARTICLE_TABLE_NAME + " ("
            + ARTICLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + CATALOG_ID + " int, "
            + REFID + " text, "
            + PAGE + " int, "
            + PRIORITY + " int, "
            + CATEGORY + " int, "
            + EXTERNAL_ID + " text, "
            + SUPERTITLE + " text, "
            + TITLE + " text, "
            + SUBTITLE + " text, "
            + BLURB + " text, "
            + CONTENT + " text, "
            + BYLINE + " text, "
            + EXTRA + " text, "
            + "FOREIGN KEY(" + CATALOG_ID + ") REFERENCES " + CATALOG_TABLE_NAME + "(" + CATALOG_ID + ") ON DELETE CASCADE"
            + ")";

    /** Bookmarked articles, by customer, catalog number and article ref id, with the serialized article. */
    private static final String CREATE_BOOKMARK_TABLE = "CREATE TABLE IF NOT EXISTS " + BOOKMARK_TABLE_NAME + " ("
            + CUSTOMER + " text NOT NULL, "
            + CATALOG + " int NOT NULL, "
            + REFID + " text NOT NULL, "
            + BOOKMARKED_ARTICLE + " blob, "
            + "UNIQUE (" + CUSTOMER + ", " + CATALOG + ", " + REFID + ")"
            + ")";

    /**
     * The index columns a search word may match. The article and catalog id columns of the index
     * are left out, so a number in the query cannot match an id.
     */
    private static final String[] FTS_TEXT_COLUMNS = {TITLE, BLURB, CONTENT, BYLINE, EXTRA, SUBTITLE, IMAGE_CAPTIONS, SUPERTITLE};

    /**
     * Sorts by page ascending, then priority descending, then insertion id. On page 2, an article
     * of priority 5 comes before one of priority 1, and both come before any article of page 3.
     * Articles with equal priority keep the order in which they were inserted.
     */
    private static final String ARTICLE_ORDER = PAGE + ", " + PRIORITY + " DESC, " + ARTICLE_ID;

    /**
     * The shared instance. It is replaced when a different application context is passed in, and
     * the synchronized factory guards it.
     */
    private static DatabaseHelper sDatabaseHelper;

    private final Context mContext;

    /**
     * Always works with the application context, so the helper never holds on to an activity.
     * Later calls with any context of the same application return the same instance.
     */
    public static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (sDatabaseHelper == null || sDatabaseHelper.mContext != appContext) {
            sDatabaseHelper = new DatabaseHelper(appContext);
        }
        return sDatabaseHelper;
    }

    /**
     * For callers that have no context at hand; it uses the context held by Application.
     */
    public static DatabaseHelper getDatabaseHelper() {
        return getDatabaseHelper(Application.getAppContext());
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The cascading deletes of sections, hit zones, articles and images need this.
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Creates all eleven tables. This includes the virtual full-text table, whose statement comes
     * from XMLSearch.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CATALOG_TABLE);
        db.execSQL(CREATE_ARTICLE_TABLE);
        db.execSQL(Image.CREATE_IMAGE_TABLE);
        db.execSQL(Section.CREATE_SECTION_TABLE);
        db.execSQL(HitZone.CREATE_HITZONE_TABLE);
        db.execSQL(Category.CREATE_CATEGORY_TABLE);
        db.execSQL(Teaser.CREATE_TEASER_TABLE);
        db.execSQL(Ad.CREATE_AD_TABLE);
        db.execSQL(TemplatePackage.CREATE_TEMPLATE_PACKAGE_TABLE);
        db.execSQL(CREATE_BOOKMARK_TABLE);
        db.execSQL(XMLSearch.CREATE_VIRTUAL_FTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only one version so far.
    }

    /** Inserts one row; returns its row id, or -1 on failure. */
    public long insertContainer(Container container) {
        // insertOrThrow raises an exception instead of returning -1, so the failure is logged here
        // with the table name before -1 is returned.
        try {
            return getWritableDatabase().insertOrThrow(container.getTableName(), null, container.getInsertValues());
        } catch (SQLiteException e) {
            L.e(TAG, "Could not insert into " + container.getTableName(), e);
            return -1;
        }
    }

    /** Inserts all rows in one transaction; false (and nothing stored) if one fails. */
    public boolean insertContainers(List<? extends Container> containers) {
        // All rows share one transaction. The first failing insert jumps to the catch before
        // setTransactionSuccessful, and endTransaction then rolls back the rows already inserted.
        // Any other runtime exception also passes through finally and rolls back. An empty list
        // commits nothing and returns true.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Container container : containers) {
                db.insertOrThrow(container.getTableName(), null, container.getInsertValues());
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            L.e(TAG, "Could not insert rows", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the catalog, or updates the stored one with the same customer and catalog number, and
     * sets its database id. Returns that id, or -1 on failure.
     */
    public long saveCatalog(Catalog catalog) {
        // download_status is not among these values. An update therefore keeps the stored status,
        // and a new row starts with the column default 0. Star and bookmark page, by contrast, are
        // overwritten from the catalog object.
        ContentValues values = new ContentValues();
        values.put(CUSTOMER, catalog.getCustomer());
        values.put(CATALOG, catalog.getCatalog());
        values.put(TITLE, catalog.getTitle());
        values.put(GENERATED, catalog.getGenerated());
        values.put(PUBLISHED, catalog.getPublished());
        values.put(PAGES, catalog.getPages());
        values.put(VERSION, catalog.getVersion());
        values.put(WIDTH, catalog.getWidth());
        values.put(HEIGHT, catalog.getHeight());
        values.put(BYTES, catalog.getBytes());
        values.put(FOLDER, catalog.getFolderId());
        values.put(ARCHIVE, catalog.isArchive() ? 1 : 0);
        values.put(EDITION, catalog.getEdition());
        values.put(PARTIAL_CONTENT, catalog.getPartialContent().name());
        values.put(STAR, catalog.getAutoDeletePrevention() ? 1 : 0);
        values.put(BOOKMARK_PAGE, catalog.getBookmark(Catalog.Bookmark.Page));

        SQLiteDatabase db = getWritableDatabase();
        // Customer and catalog number form the UNIQUE key, so the lookup finds at most one row.
        String[] key = {catalog.getCustomer(), String.valueOf(catalog.getCatalog())};
        try {
            long id = -1;
            Cursor cursor = db.query(CATALOG_TABLE_NAME, new String[]{CATALOG_ID}, CUSTOMER + " = ? AND " + CATALOG + " = ?",
                    key, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
            // An existing row is updated in place. Its catalogID, and the articles, sections and
            // other rows keyed by it, stay valid. Only a missing row gets a new id from the
            // insert.
            if (id >= 0) {
                db.update(CATALOG_TABLE_NAME, values, CATALOG_ID + " = ?", new String[]{String.valueOf(id)});
            } else {
                id = db.insertOrThrow(CATALOG_TABLE_NAME, null, values);
            }
            // The id is set on the catalog before returning. insertArticles and the getters for
            // sections, hit zones and categories read it from there.
            catalog.setDatabaseID(id);
            return id;
        } catch (SQLiteException e) {
            L.e(TAG, "Could not save " + catalog, e);
            return -1;
        }
    }

    /**
     * The stored catalogs. selection is an SQL WHERE clause over the catalogs table (null = all),
     * with its ? values in selectionArgs; orderBy an ORDER BY clause or null.
     */
    public List<Catalog> getCatalogs(String[] selectionArgs, String orderBy, String selection) {
        // The ? values come first and the WHERE clause last, unlike SQLiteDatabase.query. Each row
        // becomes a Catalog through readCatalog, in the order given by orderBy.
        List<Catalog> catalogs = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(CATALOG_TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                catalogs.add(readCatalog(cursor));
            }
        } finally {
            cursor.close();
        }
        return catalogs;
    }

    /** The stored catalog, or null. */
    public Catalog getCatalog(String customer, int catalog) {
        // At most one row can match, because customer and catalog number form a UNIQUE key.
        List<Catalog> catalogs = getCatalogs(new String[]{customer, String.valueOf(catalog)}, null,
                CUSTOMER + " = ? AND " + CATALOG + " = ?");
        return catalogs.isEmpty() ? null : catalogs.get(0);
    }

    /**
     * Writes only the star flag. Returns true when a row with the catalog's customer and number
     * exists, whether or not the value changed.
     */
    public boolean updateCatalogPreventAutoDeleteState(Catalog catalog) {
        ContentValues values = new ContentValues();
        values.put(STAR, catalog.getAutoDeletePrevention() ? 1 : 0);
        return getWritableDatabase().update(CATALOG_TABLE_NAME, values, CUSTOMER + " = ? AND " + CATALOG + " = ?",
                new String[]{catalog.getCustomer(), String.valueOf(catalog.getCatalog())}) > 0;
    }

    /**
     * The status is written as given. Returns false when no stored row matches the customer and
     * catalog number.
     */
    public boolean updateCatalogDownloadStatus(Catalog catalog, int status) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_STATUS, status);
        return getWritableDatabase().update(CATALOG_TABLE_NAME, values, CUSTOMER + " = ? AND " + CATALOG + " = ?",
                new String[]{catalog.getCustomer(), String.valueOf(catalog.getCatalog())}) > 0;
    }

    /** Removes the catalog with everything stored for it (not its files). */
    public boolean deleteCatalog(Catalog catalog) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The stored row is looked up again by customer and number instead of using the id
            // held by the passed object. Returning false here ends the transaction without marking
            // it successful; nothing has been changed at that point.
            Catalog stored = getCatalog(catalog.getCustomer(), catalog.getCatalog());
            if (stored == null) {
                return false;
            }
            String[] id = {String.valueOf(stored.getDatabaseID())};
            // The full-text table is a virtual table, which SQLite keeps outside foreign keys, so
            // its rows are removed by catalog id here. Deleting the catalog row afterwards
            // cascades to the rows that reference it. Both deletes commit together or not at all,
            // and an SQLite error propagates to the caller.
            db.delete(XMLSearch.FTS_TABLE_NAME, CATALOG_ID + " = ?", id);
            db.delete(CATALOG_TABLE_NAME, CATALOG_ID + " = ?", id);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds a Catalog from the current cursor row. Archive and star are stored as 0/1, and only
     * 1 counts as true. A NULL partial-content column leaves the value the constructor set.
     * Otherwise the stored name must still be a PartialContent constant, because valueOf throws
     * for an unknown name.
     */
    private Catalog readCatalog(Cursor cursor) {
        Catalog catalog = new Catalog(
                string(cursor, CUSTOMER), string(cursor, TITLE), string(cursor, GENERATED), string(cursor, PUBLISHED),
                integer(cursor, CATALOG), integer(cursor, PAGES), integer(cursor, VERSION), integer(cursor, WIDTH),
                integer(cursor, HEIGHT), integer(cursor, BYTES), string(cursor, FOLDER), integer(cursor, ARCHIVE) == 1,
                string(cursor, EDITION));
        catalog.setDatabaseID(cursor.getLong(cursor.getColumnIndexOrThrow(CATALOG_ID)));
        String partialContent = string(cursor, PARTIAL_CONTENT);
        if (partialContent != null) {
            catalog.setPartialContent(AbstractCatalogData.PartialContent.valueOf(partialContent));
        }
        catalog.setAutoDeletePrevention(integer(cursor, STAR) == 1);
        catalog.setBookmark(Catalog.Bookmark.Page, integer(cursor, BOOKMARK_PAGE));
        return catalog;
    }

    /**
     * Stores the articles of a saved catalog (their catalog must have a database id) with their
     * images and full-text index rows, in one transaction. Sets each article's id.
     */
    public boolean insertArticles(List<Article> articles) {
        // Every article's catalog must already be saved, because its database id becomes the row's
        // catalogID. Any failing insert, whether for an article, an image or an index row, rolls
        // back the whole batch. Article ids set before the failure stay on the objects.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Article article : articles) {
                long catalogId = article.getCatalog().getDatabaseID();
                ContentValues values = new ContentValues();
                values.put(CATALOG_ID, catalogId);
                values.put(REFID, article.getRefID());
                values.put(PAGE, article.getPage());
                values.put(PRIORITY, article.getPriority());
                values.put(CATEGORY, article.getCategoryNumber());
                values.put(EXTERNAL_ID, article.getExternalId());
                values.put(SUPERTITLE, article.getSupertitle());
                values.put(TITLE, article.getTitle());
                values.put(SUBTITLE, article.getSubtitle());
                values.put(BLURB, article.getBlurb());
                values.put(CONTENT, article.getRawContent());
                values.put(BYLINE, article.getByLine());
                values.put(EXTRA, article.getExtra());
                // The new row id is set on the article before its images and index row are
                // written. The index row below reads that id back from the article.
                article.setArticleID(db.insertOrThrow(ARTICLE_TABLE_NAME, null, values));

                // All image captions are joined with spaces into one index column; the trim below
                // removes the trailing space.
                StringBuilder captions = new StringBuilder();
                for (Image image : article.getImages()) {
                    db.insertOrThrow(image.getTableName(), null, image.getInsertValues());
                    captions.append(image.getCaption()).append(' ');
                }

                // Ids go in as text: the FTS columns have no type, and they are looked up with
                // text parameters.
                ContentValues fts = new ContentValues();
                fts.put(ARTICLE_ID, String.valueOf(article.getArticleID()));
                fts.put(CATALOG_ID, String.valueOf(catalogId));
                fts.put(TITLE, plainText(article.getTitle()));
                fts.put(BLURB, plainText(article.getBlurb()));
                fts.put(CONTENT, plainText(article.getRawContent()));
                fts.put(BYLINE, plainText(article.getByLine()));
                fts.put(EXTRA, plainText(article.getExtra()));
                fts.put(SUBTITLE, plainText(article.getSubtitle()));
                fts.put(IMAGE_CAPTIONS, captions.toString().trim());
                fts.put(SUPERTITLE, plainText(article.getSupertitle()));
                db.insertOrThrow(XMLSearch.FTS_TABLE_NAME, null, fts);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            L.e(TAG, "Could not insert articles", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /** The catalog's articles ordered by page and priority, with their images. */
    public List<Article> getArticles(Catalog catalog) {
        return queryArticles(catalog, CATALOG_ID + " = ?", new String[]{String.valueOf(catalog.getDatabaseID())});
    }

    /** Whether the catalog has stored articles, on the given page or (page null) on any. */
    public boolean hasArticles(Catalog catalog, Integer page) {
        String selection = CATALOG_ID + " = ?";
        String[] args = {String.valueOf(catalog.getDatabaseID())};
        if (page != null) {
            selection += " AND " + PAGE + " = ?";
            args = new String[]{args[0], String.valueOf(page)};
        }
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), ARTICLE_TABLE_NAME, selection, args) > 0;
    }

    /**
     * Full-text search in the catalog's articles. Every word of the query must occur in one of the
     * text columns, as a word or the start of one; other characters only separate words.
     */
    public ArrayList<Article> search(String query, Catalog catalog) {
        ArrayList<Article> result = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<>();
        String catalogId = String.valueOf(catalog.getDatabaseID());
        // Splits on runs of anything that is not a letter or digit, so "red-car" gives "red" and
        // "car". A leading separator yields an empty first word, which is skipped.
        for (String word : query.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() == 0) {
                continue;
            }
            // The id columns are indexed too, so each word is matched in the text columns only.
            StringBuilder match = new StringBuilder();
            // For "car" this builds "title:car* OR blurb:car* OR ... OR supertitle:car*", a prefix
            // match over the eight text columns.
            for (String column : FTS_TEXT_COLUMNS) {
                match.append(match.length() > 0 ? " OR " : "").append(column).append(':').append(word).append('*');
            }
            // Each word adds its own subquery, joined with AND. An article must therefore contain
            // every word, though not necessarily in the same column. The catalog id bound
            // alongside limits each match to this catalog's index rows. Both values are bound as
            // parameters, and only table and column names are written into the SQL.
            selection.append(selection.length() > 0 ? " AND " : "").append(ARTICLE_ID).append(" IN (SELECT ")
                     .append(ARTICLE_ID).append(" FROM ").append(XMLSearch.FTS_TABLE_NAME).append(" WHERE ")
                     .append(XMLSearch.FTS_TABLE_NAME).append(" MATCH ? AND ").append(CATALOG_ID).append(" = ?)");
            args.add(match.toString());
            args.add(catalogId);
        }
        // A query with no letters or digits leaves the selection empty and returns an empty list,
        // not every article.
        if (selection.length() > 0) {
            // Matches come back in page and priority order, with their images, and are not ranked
            // by relevance.
            result.addAll(queryArticles(catalog, selection.toString(), args.toArray(new String[args.size()])));
        }
        return result;
    }

    /** The bookmarked articles as they were when bookmarked, also those whose catalog is gone. */
    public List<Article> getBookmarkedArticles() {
        List<Article> articles = new ArrayList<>();
        // Reads all bookmarks, regardless of customer or catalog.
        Cursor cursor = getReadableDatabase().query(BOOKMARK_TABLE_NAME, new String[]{BOOKMARKED_ARTICLE}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // Each blob is an Article serialized by setArticleBookmarked. A blob that does
                    // not deserialize is logged and skipped, so the other bookmarks still load.
                    articles.add((Article) new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0))).readObject());
                } catch (IOException | ClassNotFoundException e) {
                    L.e(TAG, "Unreadable bookmark: " + e.getMessage(), e);
                }
            }
        } finally {
            cursor.close();
        }
        return articles;
    }

    /** Marks the article as bookmarked or not. */
    public void setArticleBookmarked(Article article, boolean bookmarked) {
        // The key is customer, catalog number and ref id, which matches the table's UNIQUE
        // constraint. The same values serve as the WHERE arguments when a bookmark is removed.
        String[] key = {article.getCustomer(), String.valueOf(article.getCatalogNumber()), article.getRefID()};
        SQLiteDatabase db = getWritableDatabase();
        if (bookmarked) {
            ContentValues values = new ContentValues();
            values.put(CUSTOMER, key[0]);
            values.put(CATALOG, article.getCatalogNumber());
            values.put(REFID, key[2]);
            // The whole article object graph is serialized, so it must be Serializable. If it is
            // not, writeObject throws an IOException, which is logged, and nothing is stored.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(article);
                out.close();
            } catch (IOException e) {
                L.e(TAG, "Unable to store bookmark " + article + ": " + e.getMessage(), e);
                return;
            }
            values.put(BOOKMARKED_ARTICLE, bytes.toByteArray());
            // CONFLICT_IGNORE keeps the existing row when the article is already bookmarked. The
            // first stored snapshot stays, and a repeated call changes nothing.
            db.insertWithOnConflict(BOOKMARK_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            // Removing a bookmark that does not exist deletes nothing and raises no error.
            db.delete(BOOKMARK_TABLE_NAME, CUSTOMER + " = ? AND " + CATALOG + " = ? AND " + REFID + " = ?", key);
        }
    }

    /**
     * Shared by getArticles and search. The articles are read first and the cursor is closed. Then
     * one image query runs per article, ordered by rowid, so images come back in insertion order.
     * Every article is attached to the catalog passed in, not to one read from the row.
     */
    private List<Article> queryArticles(Catalog catalog, String selection, String[] selectionArgs) {
        List<Article> articles = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(ARTICLE_TABLE_NAME, null, selection, selectionArgs, null, null, ARTICLE_ORDER);
        try {
            while (cursor.moveToNext()) {
                Article article = new Article(catalog, string(cursor, REFID), integer(cursor, PAGE),
                        integer(cursor, PRIORITY), integer(cursor, CATEGORY), string(cursor, EXTERNAL_ID),
                        string(cursor, SUPERTITLE), string(cursor, TITLE), string(cursor, SUBTITLE),
                        string(cursor, BLURB), string(cursor, CONTENT), string(cursor, BYLINE), string(cursor, EXTRA));
                article.setArticleID(cursor.getLong(cursor.getColumnIndexOrThrow(ARTICLE_ID)));
                articles.add(article);
            }
        } finally {
            cursor.close();
        }
        for (Article article : articles) {
            Cursor images = db.query(Image.IMAGE_TABLE_NAME, null, ARTICLE_ID + " = ?",
                    new String[]{String.valueOf(article.getArticleID())}, null, null, "rowid");
            try {
                while (images.moveToNext()) {
                    article.addImage(new Image(article, string(images, Image.SMALL), string(images, Image.MEDIUM),
                            string(images, Image.LARGE), string(images, Image.CAPTION),
                            integer(images, Image.WIDTH), integer(images, Image.HEIGHT)));
                }
            } finally {
                images.close();
            }
        }
        return articles;
    }

    /**
     * Returns the catalog's sections ordered by their first page.
     */
    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(Section.SECTION_TABLE_NAME, null, CATALOG_ID + " = ?",
                new String[]{String.valueOf(catalog.getDatabaseID())}, null, null, Section.FIRST);
        try {
            while (cursor.moveToNext()) {
                sections.add(new Section(catalog, integer(cursor, Section.FIRST), integer(cursor, Section.LAST),
                        integer(cursor, Section.WIDTH), integer(cursor, Section.HEIGHT), string(cursor, Section.NAME)));
            }
        } finally {
            cursor.close();
        }
        return sections;
    }

    /**
     * Returns the hit zones of one catalog page, ordered by ascending z_position.
     */
    public List<HitZone> getHitZones(Catalog catalog, int page) {
        List<HitZone> hitZones = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(HitZone.HITZONE_TABLE_NAME, null, CATALOG_ID + " = ? AND " + HitZone.PAGE + " = ?",
                new String[]{String.valueOf(catalog.getDatabaseID()), String.valueOf(page)}, null, null, "z_position");
        try {
            while (cursor.moveToNext()) {
                hitZones.add(new HitZone(catalog, string(cursor, HitZone.REFID), string(cursor, HitZone.PATH),
                        integer(cursor, HitZone.PAGE), integer(cursor, "z_position")));
            }
        } finally {
            cursor.close();
        }
        return hitZones;
    }

    /** The name of the catalog's category with this number, or null. */
    public String getCategory(Catalog catalog, int categoryNumber) {
        // The lookup matches the catalog's id as well as the category number. With no matching row
        // the result is null.
        Cursor cursor = getReadableDatabase().query(Category.CATEGORY_TABLE_NAME, new String[]{Category.NAME},
                CATALOG_ID + " = ? AND " + Category.NUMBER + " = ?",
                new String[]{String.valueOf(catalog.getDatabaseID()), String.valueOf(categoryNumber)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getCategory(Catalog catalog, Article article) {
        return getCategory(catalog, article.getCategoryNumber());
    }

    /** The category name of the page's first article (by priority), or null. */
    public String getCategoryByPage(Catalog catalog, int page) {
        // Uses the article order with a limit of 1, so the highest-priority article on the page
        // decides, with ties going to the one inserted first. Its category number is then resolved
        // through getCategory. A page without articles, or a number with no category row, gives
        // null.
        Cursor cursor = getReadableDatabase().query(ARTICLE_TABLE_NAME, new String[]{CATEGORY},
                CATALOG_ID + " = ? AND " + PAGE + " = ?",
                new String[]{String.valueOf(catalog.getDatabaseID()), String.valueOf(page)}, null, null, ARTICLE_ORDER, "1");
        try {
            return cursor.moveToFirst() ? getCategory(catalog, cursor.getInt(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The UNIQUE key on customer and folder id allows at most one row. Returns null when none is
     * stored.
     */
    public TemplatePackage getTemplatePackage(String customer, String folderId) {
        Cursor cursor = getReadableDatabase().query(TemplatePackage.TEMPLATE_PACKAGE_TABLE_NAME, null,
                TemplatePackage.CUSTOMER + " = ? AND " + TemplatePackage.FOLDER_ID + " = ?",
                new String[]{customer, folderId}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TemplatePackage(string(cursor, TemplatePackage.CUSTOMER), string(cursor, TemplatePackage.FOLDER_ID),
                    integer(cursor, TemplatePackage.GENERATION), string(cursor, TemplatePackage.SOURCE));
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns true when a row was removed. The package's files are not touched here.
     */
    public boolean deleteTemplatePackage(TemplatePackage templatePackage) {
        return getWritableDatabase().delete(TemplatePackage.TEMPLATE_PACKAGE_TABLE_NAME,
                TemplatePackage.CUSTOMER + " = ? AND " + TemplatePackage.FOLDER_ID + " = ?",
                new String[]{templatePackage.getCustomer(), templatePackage.getFolderID()}) > 0;
    }

    /** Replaces all stored ads with the given ones. */
    public boolean replaceAds(List<Ad> ads) {
        // The delete and the inserts share one transaction. If any insert fails, the rollback also
        // restores the ads deleted at the start. An empty list clears the table and returns true.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(Ad.AD_TABLE_NAME, null, null);
            for (Ad ad : ads) {
                db.insertOrThrow(Ad.AD_TABLE_NAME, null, ad.getInsertValues());
            }
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            L.e(TAG, "Could not store ads", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The ads of a type (null = any) for a customer. An ad without folder, catalog or page applies
     * to every one; a null folderId, catalog or page argument matches any ad. With onlyValid only
     * ads valid today are returned.
     */
    public List<Ad> getAds(AdTypes type, Integer page, String customer, String folderId, Integer catalog, String orderBy,
                           boolean onlyValid) {
        // The WHERE clause is built piece by piece with one ? per value, and args is filled in the
        // same order. For example, type null, folderId "F", catalog 12, page null and onlyValid
        // false add a folder condition accepting null, empty or "F" and a catalog condition
        // accepting null or 12. The args become customer, "F", "12".
        StringBuilder selection = new StringBuilder(Ad.CUSTOMER + " = ?");
        List<String> args = new ArrayList<>();
        args.add(customer);
        if (type != null) {
            selection.append(" AND ").append(Ad.TYPE).append(" = ?");
            args.add(type.name());
        }
        // An ad with no folder, or with an empty folder string, applies to every folder.
        if (folderId != null) {
            selection.append(" AND (").append(Ad.FOLDER_ID).append(" IS NULL OR ").append(Ad.FOLDER_ID).append(" = '' OR ")
                     .append(Ad.FOLDER_ID).append(" = ?)");
            args.add(folderId);
        }
        if (catalog != null) {
            selection.append(" AND (").append(Ad.CATALOG).append(" IS NULL OR ").append(Ad.CATALOG).append(" = ?)");
            args.add(String.valueOf(catalog));
        }
        if (page != null) {
            selection.append(" AND (").append(Ad.PAGE).append(" IS NULL OR ").append(Ad.PAGE).append(" = ?)");
            args.add(String.valueOf(page));
        }
        // Today's date is bound twice, once for the start bound and once for the end bound. A
        // missing start or end leaves that side open.
        if (onlyValid) {
            String today = DateHelper.getTodaysDate();
            selection.append(" AND (").append(Ad.VALID_FROM).append(" IS NULL OR ").append(Ad.VALID_FROM).append(" <= ?)")
                     .append(" AND (").append(Ad.VALID_TO).append(" IS NULL OR ").append(Ad.VALID_TO).append(" >= ?)");
            args.add(today);
            args.add(today);
        }

        List<Ad> ads = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(Ad.AD_TABLE_NAME, null, selection.toString(),
                args.toArray(new String[args.size()]), null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                // AdTypes.valueOf throws for a stored type name the enum lacks. Catalog and page
                // go through nullableInteger, so an ad meant for every catalog or page keeps null
                // instead of turning into a number.
                ads.add(new Ad(AdTypes.valueOf(string(cursor, Ad.TYPE)), string(cursor, Ad.CUSTOMER),
                        string(cursor, Ad.FOLDER_ID), nullableInteger(cursor, Ad.CATALOG), nullableInteger(cursor, Ad.PAGE),
                        string(cursor, Ad.URL), string(cursor, Ad.TRACKING), string(cursor, Ad.VALID_FROM),
                        string(cursor, Ad.VALID_TO)));
            }
        } finally {
            cursor.close();
        }
        return ads;
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks the column, so a
     * wrong column name fails at once instead of reading another column.
     */
    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Where a NULL must stay distinct from a number, nullableInteger is used instead.
     */
    private static int integer(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    private static Integer nullableInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /** The text of an HTML fragment for the full-text index. */
    private static String plainText(String html) {
        // Replaces tags with spaces, then collapses whitespace and trims. "<p>Hello
        // <b>World</b></p>" becomes " Hello  World  " after the first step and "Hello World" at
        // the end. A null input gives an empty string, so every index column is filled.
        return html == null ? "" : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }
}
