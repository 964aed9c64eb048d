package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Draws the header of each group of a {@link StickyRecyclerHeadersAdapter} above the group's
 * first item. The header of the topmost group sticks to the top of the list until the next
 * group's header pushes it out.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final StickyRecyclerHeadersAdapter mAdapter;

    /**
     * Header views by header id, measured and laid out for drawing.
     */
    private final LongSparseArray<View> mHeaderViews = new LongSparseArray<>();

    public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Drops the cached headers; to be called when the adapter's items change.
     */
    public void invalidateHeaders() {
        mHeaderViews.clear();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the first item of a group gets space above it, as tall as its header.
        int position = parent.getChildAdapterPosition(view);
        if (isValidPosition(position) && isFirstUnderHeader(position)) {
            // The header is measured when first fetched, so its height is known here.
            outRect.top = getHeaderView(parent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        boolean stickyDrawn = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!isValidPosition(position)) {
                continue;
            }
            View header = getHeaderView(parent, position);
            int top = getItemTop(child) - header.getHeight();
            if (!stickyDrawn) {
                // The topmost visible item's header stays at the top, but moves up with the
                // header of the next group once that one reaches it.
                stickyDrawn = true;
                // Example: with a 40 px header and the next header's top at 25, top = min(0, 25 -
                // 40) = -15, so the header is pushed 15 px up.
                top = Math.max(top, parent.getPaddingTop());
                int nextHeaderTop = getNextHeaderTop(parent, i, mAdapter.getHeaderId(position));
                top = Math.min(top, nextHeaderTop - header.getHeight());
            } else if (!isFirstUnderHeader(position)) {
                continue;
            }
            canvas.save();
            // Headers are laid out at 0,0, so the translate places them. The left padding matches
            // the width they were measured with.
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private int getNextHeaderTop(RecyclerView parent, int fromChild, long headerId) {
        for (int i = fromChild + 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (isValidPosition(position) && mAdapter.getHeaderId(position) != headerId) {
                return getItemTop(child) - getHeaderView(parent, position).getHeight();
            }
        }
        // With no later group visible, MAX_VALUE leaves the sticky header where the min puts it.
        return Integer.MAX_VALUE;
    }

    /**
     * The top of the item including its top margin, where its header space ends.
     */
    private int getItemTop(View child) {
        return child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
    }

    private boolean isValidPosition(int position) {
        // This rules out detached or removed items and positions beyond the adapter's current
        // count.
        return position != RecyclerView.NO_POSITION && position < mAdapter.getItemCount();
    }

    private boolean isFirstUnderHeader(int position) {
        // Position 0 always starts a group.
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = mAdapter.getHeaderId(position);
        // Headers are cached by id, so a group's header is created, bound and measured once until
        // invalidateHeaders.
        View header = mHeaderViews.get(headerId);
        if (header == null) {
            RecyclerView.ViewHolder holder = mAdapter.onCreateHeaderViewHolder(parent);
            mAdapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;
            // This is the list's width inside its padding, clamped to 0 if the list is not laid
            // out yet. A header cached at that width keeps it until invalidated.
            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY);
            // A fixed layout height is used exactly. Otherwise the header takes its natural
            // height.
            int heightSpec = params != null && params.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, heightSpec);
            // Header views are not children of the list, so they need this manual measure and
            // layout. onDrawOver moves them by translating the canvas.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            mHeaderViews.put(headerId, header);
        }
        return header;
    }
}
