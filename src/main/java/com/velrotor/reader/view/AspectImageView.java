/*
 * Keeps the width the normal measure pass gives the view and derives its height from the stored
 * ratio. Until both parts of the ratio are positive, the view measures like a plain ImageView.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width in the aspect ratio set with setAspectRatio.
 */
public class AspectImageView extends ImageView {

    private int mAspectWidth;
    private int mAspectHeight;

    public AspectImageView(Context context) {
        super(context);
    }

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        if (mAspectWidth != width || mAspectHeight != height) {
            mAspectWidth = width;
            mAspectHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectWidth > 0 && mAspectHeight > 0) {
            int width = getMeasuredWidth();
            // Integer division rounds down: a width of 100 with ratio 3:2 gives 100 * 2 / 3 = 66.
            setMeasuredDimension(width, width * mAspectHeight / mAspectWidth);
        }
    }
}
