package com.velrotor.reader.model.content.search;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of archive search hits: the offset of the page, the total number of hits and the page size.
 */
public class ArchiveSearchResultSet extends SearchResultSet {

    private static final long serialVersionUID = 8043927757219604431L;

    private final int mOffset;
    private final int mResults;
    private final int mRows;
    private final ArrayList<ArchiveSearchResult> mSearchResults;

    public ArchiveSearchResultSet(int offset, int results, int rows, List<ArchiveSearchResult> searchResults) {
        mOffset = offset;
        mResults = results;
        mRows = rows;
        // Copies the given list, so later changes to it do not affect this set. null gives an
        // empty list, never null.
        mSearchResults = searchResults == null ? new ArrayList<ArchiveSearchResult>() : new ArrayList<>(searchResults);
    }

    /**
     * The total number of hits of the query, not the size of this page.
     */
    public int getResults() {
        return mResults;
    }

    @Override
    public List<ArchiveSearchResult> getSearchResults() {
        // Returns the set's own copy; changes through it change this set.
        return mSearchResults;
    }
}
