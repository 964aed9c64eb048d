package com.velrotor.reader.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.velrotor.reader.fragments.helper.ImageContainerView;
import com.velrotor.reader.model.network.PostUpdater;
import com.velrotor.reader.utilities.L;

/**
 * Lays out every adapter item in one row, centered, and reports a tap on an item as an item click.
 */
public class LinearImageAdapterView extends AdapterView implements ImageContainerView {
    private static final String TAG = LinearImageAdapterView.class.getSimpleName();

    public LinearImageAdapterView(final Context context) {
        super(context);
    }

    public LinearImageAdapterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearImageAdapterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    private Adapter adapter;

    private int selection = 0;
    private Rect mRect;
    private static final int INVALID_INDEX = -1;
    private DataSetObserver mDataSetObserver;

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(final Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(mDataSetObserver);
        }
        this.adapter = adapter;
        // Every data change drops all children, and the next layout rebuilds them from the
        // adapter. The observer of the previous adapter is removed above.
        adapter.registerDataSetObserver(mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                removeAllViewsInLayout();
                requestLayout();
            }

            @Override
            public void onInvalidated() {
            }
        });
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        // Returns null if the selection lies outside the current children; the selection is not
        // checked against the child count.
        return getChildAt(selection);
    }

    @Override
    public void setSelection(final int position) {
        selection = position;
    }

    @Override
    public boolean canUpdateUI() {
        return true;
    }

    @Override
    public void setPostUpdater(final PostUpdater postUpdater) {

    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean eventHandled = false;
        L.d(TAG, "onTouchEvent ");
        // With no children, touches are not consumed, so the parent can handle them.
        if (getChildCount() == 0) {
            // Do nothing if no children
            return eventHandled;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // DOWN must be consumed, or UP is never delivered to this view.
                eventHandled = true;
                break;
            // A click fires on release at the release point, even after a move.
            case MotionEvent.ACTION_UP:
                clickChildAt((int) event.getX(), (int) event.getY());
                eventHandled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                eventHandled = super.onTouchEvent(event);
                break;
        }
        return eventHandled;
    }

    /**
     * Adds the views from the adapter if no children exist yet, then positions
     * every item side by side, trying to center the total horizontally
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (adapter != null) {

            // Children are created only when none exist; later layouts just reposition them.
            if (getChildCount() == 0) {
                for (int index = 0; index < adapter.getCount(); index++) {
                    final View newChild = adapter.getView(index, null, this);
                    addAndMeasureChild(newChild);
                }
            }
            positionItems();
            invalidate();
        }
    }

    private void clickChildAt(final int x, final int y) {
        final int childIndex = getContainingChildIndex(x, y);
        // A release outside every child is ignored.
        if (childIndex != INVALID_INDEX) {
            final View itemView = getChildAt(childIndex);
            final long id = adapter.getItemId(childIndex);
            performItemClick(itemView, childIndex, id);
        }
    }

    private int getContainingChildIndex(final int x, final int y) {
        // One Rect is reused across hit tests to avoid allocating on each touch.
        if (mRect == null) {
            mRect = new Rect();
        }
        for (int index = 0; index < getChildCount(); index++) {
            // Hit rects are in this view's coordinates, the same as the event's.
            getChildAt(index).getHitRect(mRect);

            if (mRect.contains(x, y)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }

    /**
     * Will add a child view to this view layout and measure it
     * @param child the view to add
     */
    private void addAndMeasureChild(final View child) {
        //Need a layout parameter because of the add request, default is wrap/wrap
        ViewGroup.LayoutParams itemLayoutParams = child.getLayoutParams();
        if (itemLayoutParams == null) {
            //Layout parameter to be used when adding the item to the view
            itemLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Adding in layout skips the extra requestLayout that addView would trigger during
        // onLayout.
        addViewInLayout(child, -1, itemLayoutParams, true);

        // Width at most this view's width, height unspecified
        final int widthMeasureSpec = MeasureSpec.AT_MOST | getWidth();
        child.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);

    }
    /**
     * Will .layout the views in this layout
     */
    protected void positionItems() {

        // The vertical math uses the full height; currentY is never changed inside the loop.
        int currentY = getHeight();
        final int marginBetweenElements = 6;
        //per item
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);

            final int width = child.getMeasuredWidth();
            final int height =  child.getMeasuredHeight();
            // Assumes every child is as wide as the current one. For example, width 720 with three
            // items 200 wide gives a gap of 60.
            final int gapToCenter = (getWidth() - (getChildCount() * width))/2;

            // Centers vertically but never less than 6 px from the top. For example, height 300
            // with an item 100 tall gives 100.
            int itemHeightMargin = (currentY-height)/2;

            if (itemHeightMargin < marginBetweenElements) {
                itemHeightMargin = marginBetweenElements;
            }

            // The shift of -3 is half the 6 px gap, which evens out the trailing margin.
            final int left = gapToCenter + (index * (width + marginBetweenElements)) - 3;
            final int right = left + width;
            final int top = itemHeightMargin;
            int bottom;
            // Items too tall for the view keep the margin at the bottom as well
            bottom = currentY - marginBetweenElements <= height ? height - top : top + height;
            child.layout(left, top, right, bottom);
        }
    }

}
