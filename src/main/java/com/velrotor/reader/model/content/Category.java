/*
 * Represents a category row of a catalog and, through Container, supplies the table name and
 * column values that an insert needs; CREATE_CATEGORY_TABLE holds the matching schema.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

import java.io.Serializable;

/**
 * A named category of a catalog; articles refer to it by its number.
 */
public class Category implements Container, Serializable {

    private static final long serialVersionUID = -1870394420761256651L;

    public static final String CATEGORY_TABLE_NAME = "categories";

    public static final String NUMBER = "number";
    public static final String NAME = "name";

    /**
     * Allows at most one row per catalog and number, so inserting the same number twice for one
     * catalog violates the UNIQUE constraint; catalogID refers to catalogs rows and cascades their
     * deletion.
     */
    public static final String CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS " + CATEGORY_TABLE_NAME + " ("
            + "catalogID int, "
            + NUMBER + " int, "
            + NAME + " text, "
            + "FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE, "
            + "UNIQUE (catalogID, " + NUMBER + ")"
            + ")";

    private final Catalog catalog;
    private final int number;
    private final String name;

    public Category(Catalog catalog, int number, String name) {
        this.catalog = catalog;
        this.number = number;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getTableName() {
        return CATEGORY_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        // Catalog keeps its database ID at -1 until setDatabaseID is called, so the catalog must
        // be stored first or this row will refer to -1.
        values.put("catalogID", catalog.getDatabaseID());
        values.put(NUMBER, number);
        values.put(NAME, name);
        return values;
    }
}
