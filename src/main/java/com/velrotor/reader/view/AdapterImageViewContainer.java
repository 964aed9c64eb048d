package com.velrotor.reader.view;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrotor.reader.model.network.PostUpdater;

/**
 * A view that shows the images of an adapter and tells a PostUpdater when it has settled.
 */
public interface AdapterImageViewContainer {
    boolean canUpdateUI();

    void setPostUpdater(PostUpdater postUpdater);

    void setAdapter(BaseAdapter adapter);

    void setImageViewID(int imageViewId);

    void setTitleView(TextView titleView);
}
