/*
 * Builds and places one tooltip. The constructor stacks a triangular PointerView over a
 * FrameLayout holding the content view, both in the tooltip's colour. setAnchor waits for the
 * first pre-draw, when this view has been measured inside its parent, and placeUnderAnchor then
 * moves it below the anchor and starts the slide-in. A click, or a direct call to remove, detaches
 * the view and reports it through ViewGoneCallback at most once. After a click the click listener
 * is also told.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A tooltip: a small pointer above a coloured box holding the content view. It is created by
 * {@link ToolTipRelativeLayout} and placed right under its anchor view.
 */
public class ToolTipView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = ToolTipView.class.getSimpleName();
    /**
     * Slide-in duration in milliseconds, as ViewPropertyAnimator takes it.
     */
    private static final int ANIMATION_DURATION = 300;

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    public interface ViewGoneCallback {
        void viewGone();
    }

    private final ToolTip mToolTip;
    private final ViewGoneCallback mViewGoneCallback;
    private final PointerView mPointerView;
    private final FrameLayout mContentHolder;
    private View mAnchor;
    private OnToolTipViewClickedListener mListener;
    /**
     * Set by the first remove, so later calls neither remove again nor call the callback a second
     * time. A click that follows an outside remove is one such later call.
     */
    private boolean mRemoved;

    ToolTipView(final Context context, final ToolTip toolTip, final ViewGoneCallback viewGoneCallback) {
        super(context);
        mToolTip = toolTip;
        mViewGoneCallback = viewGoneCallback;
        setOrientation(VERTICAL);

        // Converts dp to pixels. On a density-2 screen the pointer is 40 x 20 px and the shadow
        // elevation is 12 px.
        final float density = getResources().getDisplayMetrics().density;
        mPointerView = new PointerView(context, toolTip.getColor());
        addView(mPointerView, new LayoutParams((int) (20 * density), (int) (10 * density)));

        mContentHolder = new FrameLayout(context);
        mContentHolder.setBackgroundColor(toolTip.getColor());
        // setElevation exists only from Lollipop on, so on older versions the shadow request has
        // no effect.
        if (toolTip.shouldShowShadow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContentHolder.setElevation(6 * density);
        }
        if (toolTip.getContentView() != null) {
            mContentHolder.addView(toolTip.getContentView());
        }
        addView(mContentHolder, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    void setAnchor(final View anchor) {
        mAnchor = anchor;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener is removed first so that placement and its animation run once, not
                // on every frame. Returning true lets the current frame draw.
                getViewTreeObserver().removeOnPreDrawListener(this);
                placeUnderAnchor();
                return true;
            }
        });
    }

    /**
     * Puts the tooltip right under the anchor, centred on it as far as the parent allows, with the
     * pointer under the anchor's centre.
     */
    private void placeUnderAnchor() {
        final View parent = (View) getParent();
        if (parent == null || mAnchor == null) {
            return;
        }
        final int[] parentLocation = new int[2];
        final int[] anchorLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        mAnchor.getLocationInWindow(anchorLocation);

        // Window coordinates are turned into parent coordinates, because setX and setY position
        // the view within its parent.
        final float anchorCenterX = anchorLocation[0] - parentLocation[0] + mAnchor.getWidth() / 2f;
        final float y = anchorLocation[1] - parentLocation[1] + mAnchor.getHeight();
        final float maxX = Math.max(0, parent.getWidth() - getWidth());
        // Clamps x to the range from 0 to the parent width minus the tooltip width. With a 400 px
        // parent, a 200 px tooltip and an anchor centre at 350, the wanted x is 250 and it is
        // clamped to 200. A tooltip wider than its parent gets a maxX of 0 and starts at the left
        // edge.
        final float x = Math.min(maxX, Math.max(0, anchorCenterX - getWidth() / 2f));
        setX(x);
        // The pointer's x is relative to the tooltip, so the pointer stays under the anchor's
        // centre even when the box is clamped. In the example above this gives 350 − 200 − half
        // the pointer width.
        mPointerView.setX(anchorCenterX - x - mPointerView.getWidth() / 2f);

        if (mToolTip.getAnimationType() == ToolTip.AnimationType.FROM_TOP) {
            // The tooltip starts one tooltip-height above its place and fully transparent, then
            // slides down to y while fading in.
            setY(y - getHeight());
            setAlpha(0f);
            animate().y(y).alpha(1f).setDuration(ANIMATION_DURATION);
        }
    }

    public void setOnToolTipViewClickedListener(final OnToolTipViewClickedListener listener) {
        mListener = listener;
    }

    /**
     * Removes the tooltip from its layout and tells the ViewGoneCallback, once.
     */
    public void remove() {
        if (mRemoved) {
            return;
        }
        mRemoved = true;
        // Stops a slide-in that may still be running, so nothing keeps animating the detached
        // view.
        animate().cancel();
        final ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (mViewGoneCallback != null) {
            mViewGoneCallback.viewGone();
        }
    }

    @Override
    public void onClick(final View view) {
        // The tooltip is removed before the listener runs, so the listener sees it already gone.
        remove();
        if (mListener != null) {
            mListener.onToolTipViewClicked(this);
        }
    }

    /**
     * The small triangle pointing up at the anchor.
     */
    private static class PointerView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path mPath = new Path();

        PointerView(final Context context, final int color) {
            super(context);
            mPaint.setColor(color);
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // The path is rebuilt from the current size on every draw. The apex sits at the top
            // centre and the base runs along the bottom edge, so the triangle points up at the
            // anchor.
            mPath.reset();
            mPath.moveTo(getWidth() / 2f, 0);
            mPath.lineTo(getWidth(), getHeight());
            mPath.lineTo(0, getHeight());
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
