package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;

import java.util.List;

/**
 * The zoomable image of one page: the page bitmap with the page's vector glyphs drawn sharp on top,
 * through the same matrix the image is shown with.
 */
public class SpreadRecyclingImageView extends ImageView {

    private static final String TAG = SpreadRecyclingImageView.class.getSimpleName();

    private List<Glyph> mGlyphs;

    public SpreadRecyclingImageView(Context context) {
        super(context);
    }

    public SpreadRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width in pixels of the strips at the left and right edge where a double tap changes the
     * spread.
     */
    public int getTabThreshold() {
        return getResources().getDimensionPixelSize(R.dimen.spread_tab_threshold);
    }

    public void setGlyphs(List<Glyph> glyphs) {
        mGlyphs = glyphs;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable drawable = getDrawable();
        if (mGlyphs == null || drawable == null) {
            return;
        }
        // Glyphs are in fixed point units of a page Glyph.DEFAULT_VECTOR_WIDTH wide
        final float scale = PageParser.PRE_SCALE_FACTOR * drawable.getIntrinsicWidth() / Glyph.DEFAULT_VECTOR_WIDTH;
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        canvas.scale(scale, scale);
        for (Glyph glyph : mGlyphs) {
            if (glyph.path == null || glyph.paint == null) {
                continue;
            }
            if (glyph.pathOffset != null) {
                canvas.save();
                canvas.translate(glyph.pathOffset.x, glyph.pathOffset.y);
                canvas.drawPath(glyph.path, glyph.paint);
                canvas.restore();
            } else {
                canvas.drawPath(glyph.path, glyph.paint);
            }
        }
        canvas.restore();
    }
}
