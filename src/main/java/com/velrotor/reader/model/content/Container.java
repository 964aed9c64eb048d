package com.velrotor.reader.model.content;

import android.content.ContentValues;

/**
 * A row that the DatabaseHelper can insert: the table it belongs to and its column values.
 */
public interface Container {

    String getTableName();

    /**
     * Keys must be column names of the table returned by getTableName.
     */
    ContentValues getInsertValues();
}
