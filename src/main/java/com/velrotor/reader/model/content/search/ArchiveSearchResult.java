/*
 * Holds one archive search hit: a catalog page with its publication date, title, edition,
 * thumbnail, URL and snippet. It also supplies the customer and catalog number that SearchResult
 * requires. Equality covers every field, while hashCode uses only some of them.
 */
package com.velrotor.reader.model.content.search;

/**
 * A hit of the archive search: a page of a catalog, with its thumbnail and snippet.
 * Equal hits (same fields) are the same result, so a hit delivered again by a later page of
 * results is recognised.
 */
public class ArchiveSearchResult extends SearchResult {

    private static final long serialVersionUID = 5126990347316087512L;

    private final int mPage;
    private final String mPublished;
    private final String mTitle;
    private final String mCustomer;
    private final String mEdition;
    private final int mCatalogNumber;
    private final String mThumb;
    private final String mUrl;
    private final ArchiveSearchResultSnippet mSnippet;

    public ArchiveSearchResult(int page, String published, String title, String customer, String edition, int catalogNumber,
                               String thumb, String url, ArchiveSearchResultSnippet snippet) {
        mPage = page;
        mPublished = published;
        mTitle = title;
        mCustomer = customer;
        mEdition = edition;
        mCatalogNumber = catalogNumber;
        mThumb = thumb;
        mUrl = url;
        mSnippet = snippet;
    }

    public int getPage() {
        return mPage;
    }

    public String getPublished() {
        return mPublished;
    }

    public String getEdition() {
        return mEdition;
    }

    @Override
    public String getCustomer() {
        return mCustomer;
    }

    @Override
    public int getCatalogNumber() {
        return mCatalogNumber;
    }

    public String getThumb() {
        return mThumb;
    }

    public ArchiveSearchResultSnippet getSnippet() {
        return mSnippet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance with the same fields
        // also counts as equal.
        if (!(o instanceof ArchiveSearchResult)) {
            return false;
        }
        ArchiveSearchResult other = (ArchiveSearchResult) o;
        // Strings and the snippet are compared with the null-safe helper from
        // ArchiveSearchResultSnippet, so two null fields match; the snippet itself is compared by
        // its own equals.
        return mPage == other.mPage && mCatalogNumber == other.mCatalogNumber
                && ArchiveSearchResultSnippet.equal(mCustomer, other.mCustomer)
                && ArchiveSearchResultSnippet.equal(mPublished, other.mPublished)
                && ArchiveSearchResultSnippet.equal(mTitle, other.mTitle)
                && ArchiveSearchResultSnippet.equal(mEdition, other.mEdition)
                && ArchiveSearchResultSnippet.equal(mThumb, other.mThumb)
                && ArchiveSearchResultSnippet.equal(mUrl, other.mUrl)
                && ArchiveSearchResultSnippet.equal(mSnippet, other.mSnippet);
    }

    @Override
    public int hashCode() {
        // Hashes only page, catalog number, customer, URL and snippet. Equal hits agree on all of
        // these, so they get equal hashes; hits that differ only in title or date share a hash but
        // stay unequal.
        int result = mPage;
        result = 31 * result + mCatalogNumber;
        result = 31 * result + (mCustomer == null ? 0 : mCustomer.hashCode());
        result = 31 * result + (mUrl == null ? 0 : mUrl.hashCode());
        result = 31 * result + (mSnippet == null ? 0 : mSnippet.hashCode());
        return result;
    }
}
