/*
 * Describes one article image with small, medium and large URLs, a caption and pixel size, and
 * maps it to a row in the images table. Local copies are stored in the directory of the article's
 * catalog under the URL's last path segment. So the article, and its catalog, must be set before
 * any location, existence check or download is used.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;

import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class Image implements Container, Serializable, ImageContainer {

    private static final long serialVersionUID = 3458646488138L;

    private final static String TAG = Image.class.getSimpleName();

    /**
     * The table name for the image table.
     */
    public static final String IMAGE_TABLE_NAME = "images";

    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";
    public static final String CAPTION = "caption";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /**
     * The create images table string to create the table.
     */
    public static final String CREATE_IMAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE_NAME + " "
            + "(article_id int, "
            + "small text, "
            + "medium text, "
            + "large text, "
            + "caption text, "
            + "width int, "
            + "height int, "
            + "FOREIGN KEY (article_id) REFERENCES articles(article_id) ON DELETE CASCADE"
            + ")";

    /**
     * Not final, so setArticle can attach the image to its article after construction;
     * getInsertValues and every location method read it.
     */
    private Article article;
    private final String small;
    private final String medium;
    private final String large;
    private final String caption;
    private final int width;
    private final int height;

    /**
     * Creates an image object.
     */
    public Image(Article article, String small, String medium, String large, String caption, int width, int height) {
        this.article = article;
        this.small = small;
        this.medium = medium;
        this.large = large;
        this.caption = caption;
        this.width = width;
        this.height = height;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public Article getArticle() {
        return article;
    }

    public String getSmall() {
        return small;
    }

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }

    public String getCaption() {
        // The caption may hold HTML, so markup is rendered away to plain text; a null caption
        // gives an empty string, not null.
        if (caption != null) {
            return Html.fromHtml(caption).toString();
        }
        return "";
    }

    public int getWidth() {
        return width;
    }

    public String getBasename(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public String getImageLocation(String uri) {
        Catalog catalog = getArticle().getCatalog();
        String path = catalog.getDirectoryForCatalog();
        String filename = getBasename(uri);

        // The directory and file name are joined with nothing added between them, so any separator
        // has to come from the catalog directory string.
        return path + filename;
    }

    /**
     * This method is a helper for checking if the image exists.
     *
     * @param url - Is the url of the image. The method will change it to a
     *            filename.
     * @return true if the image is stored locally
     */
    public boolean doesFileExists(String url) {
        Catalog catalog = getArticle().getCatalog();
        String path = catalog.getDirectoryForCatalog();
        String filename = getBasename(url);
        Storage storage = Storage.getInstance();
        return storage.doesFileExists(path + filename);
    }

    public String getImageURL(boolean biggestImage) {
        // Medium is the default; large is chosen only when the biggest image is asked for and the
        // large URL is not empty.
        String imageURL = getMedium();

        if (biggestImage) {
            if (getLarge().length() > 0) {
                imageURL = getLarge();
            }
        }

        return imageURL;
    }

    public String getImageLocation(Context context, boolean needLarge) {
        String filename = getImageURL(needLarge);
        return getImageLocation(filename);
    }

    public String getImageURL(FileType filetype) {
        String filename;
        // Only LARGE_THUMBNAIL_PAGE selects the large URL; every other file type falls back to
        // medium.
        switch (filetype) {
            case LARGE_THUMBNAIL_PAGE:
                filename = getLarge();
                break;
            default:
                filename = getMedium();
                break;
        }
        return filename;
    }


    public long downloadLocalFile(String uri) throws IOException {
        Catalog catalog = getArticle().getCatalog();
        String localPath = catalog.getDirectoryForCatalog();

        // Load from online
        String filename = getBasename(uri);
        Storage storage = Storage.getInstance();
        // The file is written under the catalog directory by basename, so two URLs ending in the
        // same name share one local file; the result is whatever the storage write returns.
        InputStream inputStream = URLHelper.getInputStream(uri);
        return storage.writeFile(inputStream, localPath + filename);
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String getTableName() {
        return IMAGE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {

        ContentValues values = new ContentValues();
        // Stores the article's id as the foreign key, so the article must be set here.
        values.put("article_id", article.getArticleID());
        values.put(SMALL, small);
        values.put(MEDIUM, medium);
        values.put(LARGE, large);
        values.put(CAPTION, caption);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        return values;
    }

    @Override
    public String getOnlineLocation(FileType fileType) {
        return getImageURL(fileType);
    }

    @Override
    public String getLocalLocation(FileType fileType) {
        // The local path comes from the same URL chosen for the online location, reduced to its
        // basename.
        String remoteFilename = getOnlineLocation(fileType);
        return getImageLocation(remoteFilename);
    }

    @Override
    public String getTitle() {
        return getCaption();
    }
}
