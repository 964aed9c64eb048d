/*
 * Builder-style holder of a tooltip's settings. Each with-method sets one value and returns the
 * same object so the calls can chain. The package-private getters let ToolTipView read the values
 * when it builds its views.
 */
package com.velrotor.reader.ui;

import android.view.View;

/**
 * Describes a tooltip shown by {@link ToolTipRelativeLayout}: its content view, background colour,
 * shadow and the way it appears.
 */
public class ToolTip {

    public enum AnimationType {
        FROM_TOP
    }

    private View mContentView;
    /**
     * Stays 0 unless withColor is called, and 0 as an ARGB colour is fully transparent.
     */
    private int mColor;
    private boolean mShouldShowShadow;
    /**
     * Defaults to FROM_TOP, so a tooltip built without withAnimationType still slides in from
     * above.
     */
    private AnimationType mAnimationType = AnimationType.FROM_TOP;

    public ToolTip withContentView(final View view) {
        mContentView = view;
        return this;
    }

    public ToolTip withColor(final int color) {
        mColor = color;
        return this;
    }

    public ToolTip withShadow() {
        mShouldShowShadow = true;
        return this;
    }

    public ToolTip withAnimationType(final AnimationType animationType) {
        mAnimationType = animationType;
        return this;
    }

    View getContentView() {
        return mContentView;
    }

    int getColor() {
        return mColor;
    }

    boolean shouldShowShadow() {
        return mShouldShowShadow;
    }

    AnimationType getAnimationType() {
        return mAnimationType;
    }
}
