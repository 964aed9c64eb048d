package com.velrotor.reader.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrotor.reader.utilities.Screen;

/**
 * Asks for the next page when the list is scrolled near its end, until the list holds the total
 * number of items the source reported. The list is expected to end with one loading row.
 */
public abstract class EndlessScrollListenerWithItemCount extends RecyclerView.OnScrollListener {

    private static final String TAG = EndlessScrollListenerWithItemCount.class.getSimpleName();

    private final LinearLayoutManager mLinearLayoutManager;
    /**
     * Big screens keep more rows in reserve before the end.
     */
    private final int mVisibleThreshold = Screen.isBigScreen() ? 4 : 2;
    /**
     * Volatile, so a total set off the main thread is seen by the next scroll callback.
     */
    private volatile int mTotalAmountOfItems;
    /**
     * The item count at the last trigger. Each list size triggers at most once, so scrolling does
     * not repeat a request that is already in flight.
     */
    private int mPreviousItemCount;

    public EndlessScrollListenerWithItemCount(final LinearLayoutManager linearLayoutManager) {
        mLinearLayoutManager = linearLayoutManager;
    }

    /**
     * Sets the total number of items of a new result; loading starts over for it.
     */
    public void setTotalAmountOfItems(final int totalAmountOfItems) {
        mTotalAmountOfItems = totalAmountOfItems;
        // Reset so the new result can trigger even when it has the same size as the previous one.
        mPreviousItemCount = 0;
    }

    @Override
    public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);

        final int visibleItemCount = recyclerView.getChildCount();
        final int itemCount = mLinearLayoutManager.getItemCount();
        final int firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

        // Once per list size, when the last item comes within the threshold of the visible window.
        if (itemCount - visibleItemCount <= firstVisibleItem + mVisibleThreshold && itemCount != mPreviousItemCount) {
            mPreviousItemCount = itemCount;
            // The last row is the loading row, so itemCount - 1 items are loaded.
            if (itemCount - 1 >= mTotalAmountOfItems) {
                allItemIsInTheList();
            } else {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();

    public abstract void allItemIsInTheList();
}
