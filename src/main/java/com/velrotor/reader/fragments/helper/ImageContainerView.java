package com.velrotor.reader.fragments.helper;

import com.velrotor.reader.model.network.PostUpdater;

/**
 * A view showing image containers, which tells whether its content may be updated now and whom
 * to call once it has settled.
 */
public interface ImageContainerView {

    /**
     * False means the view's content must not be changed now.
     */
    boolean canUpdateUI();

    void setPostUpdater(PostUpdater postUpdater);
}
