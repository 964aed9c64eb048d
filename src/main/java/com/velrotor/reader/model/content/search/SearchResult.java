package com.velrotor.reader.model.content.search;

import java.io.Serializable;

/**
 * One hit of a search, identifying the catalog it was found in.
 */
public abstract class SearchResult implements Serializable {

    private static final long serialVersionUID = 3816405583184375791L;

    public abstract String getCustomer();

    /**
     * Paired with getCustomer. The number alone does not identify a catalog, since Catalog
     * equality also needs the customer.
     */
    public abstract int getCatalogNumber();
}
