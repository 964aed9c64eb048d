package com.velrotor.reader.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page moving left slides away as usual; the page to the right stays in place and rises
 * from behind, growing and fading in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen
            page.setAlpha(0f);
        } else if (position <= 0) {
            // Every property is reset, because this page may carry the transform from its time on
            // the right.
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            // Counters the pager's own scrolling so the page stays where it is
            page.setTranslationX(page.getWidth() * -position);
            // At position 0.5, scale is 0.875 and alpha 0.5; at 1, scale is 0.75 and the page is
            // invisible.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
