/*
 * Whenever the frame is set under MATRIX scale type, sets a uniform scale with no translation. The
 * drawable then covers the view from its top-left corner, and any overflow is cut at the right or
 * bottom.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that, under MATRIX scale type, scales its image to fill the view and keeps the top edge.
 */
public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final boolean changed = super.setFrame(l, t, r, b);
        Drawable drawable = getDrawable();
        if (getScaleType() == ScaleType.MATRIX && drawable != null
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The larger ratio fills both sides: a 1000x500 frame and a 500x500 drawable give
            // max(2, 1) = 2, which puts 500 pixels below the bottom.
            float scale = Math.max((float) (r - l) / drawable.getIntrinsicWidth(),
                    (float) (b - t) / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return changed;
    }
}
