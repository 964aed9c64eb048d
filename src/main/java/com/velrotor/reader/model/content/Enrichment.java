package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * A hotspot on a page that links to a URL.
 */
public class Enrichment implements Serializable {

    /**
     * Keep this id when changing fields, so enrichments serialized earlier still read.
     */
    private static final long serialVersionUID = 8106233516480247405L;

    private final int page;
    private final String url;

    public Enrichment(int page, String url) {
        this.page = page;
        this.url = url;
    }

    public int getPage() {
        return page;
    }

    public String getUrl() {
        return url;
    }
}
