package com.velrotor.reader.model.content.search;

import java.io.Serializable;
import java.util.List;

/**
 * The hits of one search request together with the query that produced them.
 */
public abstract class SearchResultSet implements Serializable {

    private static final long serialVersionUID = -2231952400637196128L;

    /**
     * Not set by the ArchiveSearchResultSet constructor; null until setQuery is called.
     */
    private String mQuery;

    public abstract List<? extends SearchResult> getSearchResults();

    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }
}
