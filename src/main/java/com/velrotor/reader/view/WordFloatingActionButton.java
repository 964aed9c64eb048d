package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * A floating action button whose icon is a placeholder shape: it writes its content description
 * across the shape, as {@link WordImageButton} does.
 */
public class WordFloatingActionButton extends FloatingActionButton {

    /**
     * Only this constructor exists, so the button can only be inflated from layout XML.
     */
    public WordFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super, so the word sits on top of the icon.
        WordImageButton.drawWord(this, canvas);
    }
}
