/*
 * Holds the fields a catalog and a kiosk entry share. Most are set once in the constructor; the
 * last authentication answer can be replaced later. The class is Serializable, and the fixed
 * serialVersionUID keeps serialized subclass instances readable while the fields stay compatible.
 * Customer, catalog and title are protected so subclasses can set them. Title is not set here and
 * stays null until a subclass assigns it.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.Serializable;

/**
 * What a catalog (an issue) and a kiosk entry for it have in common. Dates are "yyyy-MM-dd".
 */
public abstract class AbstractCatalogData implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -5064981412939466043L;

    /**
     * How much of a catalog has been stored; the name is the value of the catalogs.partialcontent
     * column.
     */
    public enum PartialContent {
        /**
         * Constant names are the column text, so renaming one changes what is written and what can
         * be read back.
         */
        Full,
        Partial
    }

    protected String customer;
    protected int catalog;
    protected String title;

    private final String generated;
    private final String published;
    private final int pages;
    private final int version;
    private final int width;
    private final int height;
    private final int bytes;
    private final String folderId;
    private final boolean archive;
    private final String edition;

    /**
     * Not final, unlike the other fields, because it is filled in after construction.
     */
    private AuthenticateResponse authenticateParser;

    public AbstractCatalogData(String customer, String generated, String published, int catalog, int pages, int version,
                               int width, int height, int bytes, String folderId, boolean archive, String edition) {
        this.customer = customer;
        this.generated = generated;
        this.published = published;
        this.catalog = catalog;
        this.pages = pages;
        this.version = version;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.folderId = folderId;
        this.archive = archive;
        this.edition = edition;
    }

    public String getCustomer() {
        return customer;
    }

    public int getCatalog() {
        return catalog;
    }

    public String getTitle() {
        return title;
    }

    public String getGenerated() {
        return generated;
    }

    public String getPublished() {
        return published;
    }

    public int getPages() {
        return pages;
    }

    public int getVersion() {
        return version;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBytes() {
        return bytes;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean isArchive() {
        return archive;
    }

    public String getEdition() {
        return edition;
    }

    /** The answer of the last authentication for this catalog, or null. */
    public AuthenticateResponse getAuthenticateParser() {
        return authenticateParser;
    }

    public void setAuthenticateParser(AuthenticateResponse authenticateParser) {
        this.authenticateParser = authenticateParser;
    }

    @Override
    public String toString() {
        // Uses the runtime class name. For a subclass X with customer "c", catalog 7, version 2
        // and null published and folder, it gives X{c/7, published=null, folder=null, version=2}.
        return getClass().getSimpleName() + "{" + customer + "/" + catalog + ", published=" + published
                + ", folder=" + folderId + ", version=" + version + "}";
    }
}
