package com.velrotor.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Overlay layout that holds tooltips. A tooltip is placed under its anchor view, which may live
 * anywhere in the same window.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a tooltip pointing at the anchor; callback.viewGone() is called once the tooltip has
     * been removed.
     */
    public ToolTipView showToolTipForView(final ToolTip toolTip, final View anchor, final ToolTipView.ViewGoneCallback callback) {
        final ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, callback);
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The tooltip is added before the anchor is set, so by the time placement runs it has a
        // parent to measure against.
        toolTipView.setAnchor(anchor);
        return toolTipView;
    }
}
