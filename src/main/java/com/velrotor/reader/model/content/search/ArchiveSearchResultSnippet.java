/*
 * Pairs the HTML text around a search hit with its source URL and gives both value equality, so
 * hits that contain snippets can compare them.
 */
package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * The HTML text around a hit and the URL it was taken from.
 */
public class ArchiveSearchResultSnippet implements Serializable {

    private static final long serialVersionUID = -6410281939427145612L;

    private final String mSnippet;
    private final String mSnippetUrl;

    public ArchiveSearchResultSnippet(String snippet, String snippetUrl) {
        mSnippet = snippet;
        mSnippetUrl = snippetUrl;
    }

    public String getSnippet() {
        return mSnippet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArchiveSearchResultSnippet)) {
            return false;
        }
        ArchiveSearchResultSnippet other = (ArchiveSearchResultSnippet) o;
        return equal(mSnippet, other.mSnippet) && equal(mSnippetUrl, other.mSnippetUrl);
    }

    @Override
    public int hashCode() {
        // Computes 31 times the snippet hash plus the URL hash, using 0 for a null field, which
        // matches the fields that equals compares.
        return 31 * (mSnippet == null ? 0 : mSnippet.hashCode()) + (mSnippetUrl == null ? 0 : mSnippetUrl.hashCode());
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null; it is
     * package-visible and also used by ArchiveSearchResult.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
