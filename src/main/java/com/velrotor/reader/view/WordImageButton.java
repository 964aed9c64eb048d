package com.velrotor.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * An icon-only button whose icon is a placeholder shape: it writes its content description across
 * the shape, so it says what it does.
 */
public class WordImageButton extends ImageButton {

    public WordImageButton(Context context, AttributeSet attrs) {
        // 0 skips the theme's imageButtonStyle, so that style's default attributes are not
        // applied.
        super(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWord(this, canvas);
    }

    /** White with a dark outline, so it reads on any colour; shrunk to fit the view's width. */
    static void drawWord(View view, Canvas canvas) {
        // No content description means no word is drawn.
        if (view.getContentDescription() == null) {
            return;
        }
        String word = view.getContentDescription().toString();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(3, 0, 0, Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp, so the text follows the user's font scale.
        paint.setTextSize(12 * view.getResources().getDisplayMetrics().scaledDensity);
        float width = paint.measureText(word);
        if (width > view.getWidth()) {
            // Text width scales with size. For example, 24 px text measuring 300 px in a 150 px
            // view shrinks to 12 px.
            paint.setTextSize(paint.getTextSize() * view.getWidth() / width);
        }
        // The baseline at (height - ascent - descent) / 2 centres the text vertically; ascent is
        // negative. Height 100, ascent -20, descent 5 gives 57.5.
        canvas.drawText(word, view.getWidth() / 2f, (view.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
