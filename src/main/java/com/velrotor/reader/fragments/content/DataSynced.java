package com.velrotor.reader.fragments.content;

/**
 * Callback for the end of a synchronisation.
 */
public interface DataSynced {

    /**
     * Called when a synchronisation ends, whether or not it succeeded.
     */
    void syncDone(boolean success);
}
