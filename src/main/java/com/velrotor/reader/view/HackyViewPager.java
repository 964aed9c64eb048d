/*
 * Catches the IllegalArgumentException that the pager's touch interception can throw and logs it,
 * so a bad multi-touch event is passed on rather than crashing the app.
 */
package com.velrotor.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velrotor.reader.utilities.L;

/**
 * ViewPager that survives the "pointerIndex out of range" error zoomable children can cause
 * during multi-touch.
 */
public class HackyViewPager extends ViewPager {

    private static final String TAG = HackyViewPager.class.getSimpleName();

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            L.w(TAG, e.getMessage(), e);
            // False leaves the event with the child views, as if the pager had not claimed it.
            return false;
        }
    }
}
