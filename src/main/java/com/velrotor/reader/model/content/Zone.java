package com.velrotor.reader.model.content;

import java.io.Serializable;

/**
 * An area on a page, given as a path, that belongs to an article.
 */
public class Zone implements Serializable {

    private static final long serialVersionUID = 5436436795426754320L;

    protected String refID;
    protected String path;
    protected int page;
    /**
     * page and zPosition have no getters; subclasses reach them through these protected fields.
     */
    protected int zPosition;

    public Zone(String refID, String path, int page, int zPosition) {
        this.refID = refID;
        this.path = path;
        this.page = page;
        this.zPosition = zPosition;
    }

    public String getRefID() {
        return refID;
    }

    public String getPath() {
        return path;
    }
}
