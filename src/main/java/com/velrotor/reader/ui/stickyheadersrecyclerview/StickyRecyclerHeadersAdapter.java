package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose items are grouped under headers; items with the same header id share one
 * header, drawn by {@link StickyRecyclerHeadersDecoration}.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {

    /**
     * The id of the header of the item at the position; neighbouring items with the same id are
     * one group.
     */
    long getHeaderId(int position);

    /**
     * Called once per header id, since the decoration caches the view it returns.
     */
    VH onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * The position is whichever item of the group first needed the header, not necessarily the
     * group's first item.
     */
    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
