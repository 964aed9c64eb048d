package com.velrotor.reader.ui.parser;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.parsers.ArchiveSearchParser;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches one page of archive search results from the given URL and parses it in the background.
 * The result set is null when the fetch failed.
 */
public class ArchiveSearchXMLParser extends AsyncTask<Void, Void, ArchiveSearchResultSet> {

    private static final String TAG = ArchiveSearchXMLParser.class.getSimpleName();

    private final String mUrl;

    public ArchiveSearchXMLParser(final String url) throws XmlPullParserException, IOException {
        mUrl = url;
    }

    @Override
    protected ArchiveSearchResultSet doInBackground(final Void... params) {
        // This runs off the main thread. An IOException is logged and turns into a null result,
        // which callers have to check.
        try {
            return new ArchiveSearchParser(URLHelper.getInputStream(mUrl), Application.getAppContext()).getResultSet();
        } catch (final IOException e) {
            L.w(TAG, e.getMessage(), e);
            return null;
        }
    }
}
