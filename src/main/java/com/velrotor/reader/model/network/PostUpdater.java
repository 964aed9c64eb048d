package com.velrotor.reader.model.network;

/**
 * Called once an image gallery has settled, to update what depends on the shown image.
 */
public interface PostUpdater {

    /**
     * Takes no argument, so the implementer reads the shown image itself.
     */
    void postUpdate();
}
