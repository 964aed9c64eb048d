/*
 * Consumes single-finger down and move events that reach this layout, so it keeps receiving the
 * rest of that gesture. Events with more than one pointer keep FrameLayout's own result.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchDetectorOverlay extends FrameLayout {

    private final String TAG = TouchDetectorOverlay.class.getSimpleName();

    public TouchDetectorOverlay(Context context) {
        super(context);
    }

    public TouchDetectorOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchDetectorOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This default result is kept for multi-pointer events and for single-pointer actions
        // other than down and move.
        boolean result = super.onTouchEvent(event);

        if (event.getPointerCount() == 1) { //Allow zoom events through
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "ACTION DOWN");
                    result = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "ACTION_SCROLL");
                    result = true;
                    break;

            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Keeps FrameLayout's interception behaviour unchanged, so touches reach children as
        // usual.
        return super.onInterceptTouchEvent(ev);
    }


}
