/*
 * Holds the name of an SQLite FTS3 virtual table and the statement that creates it with ten
 * full-text columns of article fields.
 */
package com.velrotor.reader.fragments.search;

public class XMLSearch {
    public static final String FTS_TABLE_NAME = "fts_table";
    private static final String TAG = XMLSearch.class.getSimpleName();
    public static final String CREATE_VIRTUAL_FTS_TABLE = "CREATE VIRTUAL TABLE " +   FTS_TABLE_NAME + " USING FTS3 (article_id, catalogID, title, blurb, content, byline, extra, subtitle, image_captions, supertitle);";
}
