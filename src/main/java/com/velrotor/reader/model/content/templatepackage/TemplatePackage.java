/*
 * Holds one row of the template_packages table and hands it to the database layer as insert values
 * through the Container interface. The same class also supplies the table's schema and the
 * relative directory path of a package's files. Rows are keyed by customer and folder id, and the
 * generation and source are stored with them.
 */
package com.velrotor.reader.model.content.templatepackage;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.model.content.Container;

import java.io.File;

/**
 * Row of the template_packages table: the generation and download source of the HTML templates
 * unpacked for one customer and folder.
 */
public class TemplatePackage implements Container {

    public static final String TEMPLATE_PACKAGE_TABLE_NAME = "template_packages";

    public static final String CUSTOMER = "customer";
    public static final String FOLDER_ID = "folder_id";
    public static final String GENERATION = "generation";
    public static final String SOURCE = "source";

    /**
     * The UNIQUE pair allows one row per customer and folder. A second insert for the same pair
     * fails instead of adding a row, so a new generation for that pair can only be stored once the
     * old row is gone.
     */
    public static final String CREATE_TEMPLATE_PACKAGE_TABLE = "CREATE TABLE IF NOT EXISTS " + TEMPLATE_PACKAGE_TABLE_NAME +
            "(" +
                CUSTOMER + " text NOT NULL, " +
                FOLDER_ID + " text NOT NULL, " +
                GENERATION + " int, " +
                SOURCE + " text, " +
                "UNIQUE (" + CUSTOMER + ", " + FOLDER_ID + ")" +
            ");";

    private static final String TEMPLATE_PACKAGES_DIRECTORY = "templates";

    private final String mCustomer;
    private final String mFolderId;
    private final int mGeneration;
    private final String mSource;

    public TemplatePackage(String customer, String folderId, int generation, String source) {
        mCustomer = customer;
        mFolderId = folderId;
        mGeneration = generation;
        mSource = source;
    }

    /**
     * Directory of the unpacked package, relative to the app's external files directory.
     */
    public static String getTemplatePackageDirectory(Context context, String customer, String folderId) {
        // With File.separator "/", customer "c1" and folder "f2" give "templates/c1/f2". A null or
        // empty folder id gives "templates/c1".
        String directory = TEMPLATE_PACKAGES_DIRECTORY + File.separator + customer;
        if (folderId != null && folderId.length() > 0) {
            directory += File.separator + folderId;
        }
        return directory;
    }

    @Override
    public String getTableName() {
        return TEMPLATE_PACKAGE_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // The keys are the same column constants used in the CREATE statement, so the values line
        // up with the table's columns.
        ContentValues result = new ContentValues();
        result.put(CUSTOMER, mCustomer);
        result.put(FOLDER_ID, mFolderId);
        result.put(GENERATION, mGeneration);
        result.put(SOURCE, mSource);
        return result;
    }

    public String getCustomer() {
        return mCustomer;
    }

    public String getFolderID() {
        return mFolderId;
    }

    public int getGeneration() {
        return mGeneration;
    }
}
