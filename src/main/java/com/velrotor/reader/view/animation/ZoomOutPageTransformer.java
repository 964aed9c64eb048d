package com.velrotor.reader.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving the centre shrink and fade; the page in the centre is full size.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0f);
            return;
        }
        float distance = Math.abs(position);
        // At position ±0.5, scale is 0.925 and alpha 0.75; at ±1, 0.85 and 0.5.
        float scale = 1f - (1f - MIN_SCALE) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - (1f - MIN_ALPHA) * distance);
    }
}
