/*
 * Models a hit zone row owned by a catalog and turns it into the table name and column values used
 * for a database insert. The CREATE statement makes rows cascade-delete with their catalog and
 * rejects a second row with the same catalog, refid, path and page.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public class HitZone extends Zone implements Container {

    private static final long serialVersionUID = -6267503588737662562L;

    private final static String TAG = HitZone.class.getSimpleName();

    public static final String HITZONE_TABLE_NAME = "hitzones";
    public static final String REFID = "refid";
    public static final String PATH = "path";
    public static final String PAGE = "page";

    //Database creation string.
    public static final String CREATE_HITZONE_TABLE = "CREATE TABLE IF NOT EXISTS " + HITZONE_TABLE_NAME
        + "(catalogID int,"
        + " refid text,"
        + " path text,"
        + " page int,"
        + " z_position int,"
        + " FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID)"
        + " ON DELETE CASCADE,"
        +" UNIQUE (catalogID, " + REFID + ", " + PATH + ", "+ PAGE + ")"
        + ")";


    /**
     * Holds the owning Catalog object itself; only its database id goes into the insert values.
     */
    private Catalog catalogID;

    public HitZone(Catalog catalog, String refID, String path, int page, int zPosition) {
        super(refID, path, page, zPosition);
        this.catalogID = catalog;
    }

    public Catalog getCatalog() {
        return catalogID;
    }

    @Override
    public String getTableName() {
        return HITZONE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        ContentValues values = new ContentValues();
        // The catalog must be set, through the constructor or setCatalog, before this runs, since
        // its database id fills the foreign key column.
        values.put("catalogID", catalogID.getDatabaseID());
        values.put(REFID, refID);
        values.put(PATH, path);
        values.put(PAGE, page);
        values.put("z_position", zPosition);
        return values;
    }

    public void setCatalog(Catalog catalog) {
        this.catalogID = catalog;

    }
}
