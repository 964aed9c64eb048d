package com.velrotor.reader.fragments.helper;

/**
 * Told when a list of image containers has been scrolled to one of its ends.
 */
public interface ImageContainerParent {

    /**
     * NONE is for a position at neither end.
     */
    enum End {
        NONE, START, END
    }

    void reached(End end, ImageContainer imageContainer);
}
