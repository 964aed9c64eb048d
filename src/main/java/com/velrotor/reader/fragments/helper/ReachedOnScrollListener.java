/*
 * Reports to an ImageContainerParent when scrolling reaches the first or last item of a list,
 * passing the adapter item at that end. It remembers the previous position so that each arrival at
 * an end is reported once rather than on every scroll callback.
 */
package com.velrotor.reader.fragments.helper;

import android.widget.AbsListView;
import android.widget.Adapter;

/**
 * A listener that informs whenever start or end of list is reached.
 * 
 *
 */
public class ReachedOnScrollListener implements AbsListView.OnScrollListener {

    private static final String TAG = ReachedOnScrollListener.class.getSimpleName();

    private final Adapter adapter;
    private final ImageContainerParent parent;
    private final boolean reversed;

    /**
     * Adapter position from the previous callback; -1 until the first one.
     */
    private int lastPosition = -1;

    public ReachedOnScrollListener(Adapter adapter, ImageContainerParent parent, boolean reversed) {
        super();
        this.adapter = adapter;
        this.parent = parent;
        this.reversed = reversed;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Ignore
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ImageContainerParent.End reached;
        int position;
        // A first call, or one where the remembered position is still the first or last visible
        // row, reports nothing. Example: 5 rows visible of 20, scrolling to first visible 15
        // reports END for item 19; the next call at 15 finds lastPosition 19 equal to 15+5-1 and
        // stays quiet.
        if (lastPosition == -1 || lastPosition == firstVisibleItem + visibleItemCount - 1 || lastPosition == firstVisibleItem) {
            reached = ImageContainerParent.End.NONE;
            position = firstVisibleItem;
        } else if (firstVisibleItem == 0) {
            reached = ImageContainerParent.End.START;
            position = firstVisibleItem;
        } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
            reached = ImageContainerParent.End.END;
            position = firstVisibleItem + visibleItemCount - 1;
        } else {
            reached = ImageContainerParent.End.NONE;
            position = firstVisibleItem;
        }

        // For a reversed list, the reached end is flipped.
        if (reversed && reached != ImageContainerParent.End.NONE) {
            if (reached == ImageContainerParent.End.START) {
                reached = ImageContainerParent.End.END;
            } else {
                reached = ImageContainerParent.End.START;
            }
        }

        if (reached != ImageContainerParent.End.NONE) {
            // Every adapter item must implement ImageContainer, or this cast throws.
            final ImageContainer item = (ImageContainer) adapter.getItem(position);
            parent.reached(reached, item);
        }

        lastPosition = position;
    }
}
