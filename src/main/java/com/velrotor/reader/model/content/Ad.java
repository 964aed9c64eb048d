/*
 * An immutable row of the ads table. The static strings give the table name, the column names and
 * the create statement, and getInsertValues maps the fields onto those columns for the table named
 * by getTableName. Catalog and page are boxed Integers, so a missing value is stored as NULL
 * rather than 0.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * An ad row. A null folder, catalog or page means the ad applies to all of them; the valid dates
 * ("yyyy-MM-dd", null = open) bound when it may be shown.
 */
public class Ad implements Container, Serializable {

    private static final long serialVersionUID = -4360286340569470632L;

    /**
     * Returned by getTableName and used in CREATE_AD_TABLE, so both always name the same table.
     */
    public static final String AD_TABLE_NAME = "ads";

    public static final String TYPE = "type";
    public static final String CUSTOMER = "customer";
    public static final String FOLDER_ID = "folder_id";
    public static final String CATALOG = "catalog";
    public static final String PAGE = "page";
    public static final String URL = "url";
    public static final String TRACKING = "tracking";
    public static final String VALID_FROM = "valid_from";
    public static final String VALID_TO = "valid_to";

    /**
     * Only type and url are NOT NULL. The other columns may hold NULL, which means "any" for
     * folder, catalog and page and an open bound for the dates. IF NOT EXISTS makes running the
     * statement again harmless.
     */
    public static final String CREATE_AD_TABLE = "CREATE TABLE IF NOT EXISTS " + AD_TABLE_NAME + " ("
            + TYPE + " text NOT NULL, "
            + CUSTOMER + " text, "
            + FOLDER_ID + " text, "
            + CATALOG + " int, "
            + PAGE + " int, "
            + URL + " text NOT NULL, "
            + TRACKING + " text, "
            + VALID_FROM + " text, "
            + VALID_TO + " text"
            + ")";

    private final AdTypes type;
    private final String customer;
    private final String folderId;
    /**
     * Integer rather than int so null, meaning no restriction, can be kept and stored.
     */
    private final Integer catalog;
    private final Integer page;
    private final String url;
    private final String tracking;
    private final String validFrom;
    private final String validTo;

    public Ad(AdTypes type, String customer, String folderId, Integer catalog, Integer page, String url,
              String tracking, String validFrom, String validTo) {
        this.type = type;
        this.customer = customer;
        this.folderId = folderId;
        this.catalog = catalog;
        this.page = page;
        this.url = url;
        this.tracking = tracking;
        this.validFrom = validFrom;
        this.validTo = validTo;
    }

    public AdTypes getType() {
        return type;
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolderId() {
        return folderId;
    }

    public Integer getCatalog() {
        return catalog;
    }

    public Integer getPage() {
        return page;
    }

    public String getUrl() {
        return url;
    }

    public String getTracking() {
        return tracking;
    }

    @Override
    public String getTableName() {
        return AD_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        // Stores the enum constant name, so renaming an AdTypes constant changes stored values.
        // type must be non-null, since name() is called on it and the column is NOT NULL.
        values.put(TYPE, type.name());
        values.put(CUSTOMER, customer);
        values.put(FOLDER_ID, folderId);
        // A null Integer is put as SQL NULL, which this nullable column accepts.
        values.put(CATALOG, catalog);
        values.put(PAGE, page);
        values.put(URL, url);
        values.put(TRACKING, tracking);
        values.put(VALID_FROM, validFrom);
        values.put(VALID_TO, validTo);
        return values;
    }
}
