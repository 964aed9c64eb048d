package com.velrotor.reader.utilities.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.SpreadFragment;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.WordBox;
import com.velrotor.reader.parsers.CachedGlyphs;
import com.velrotor.reader.parsers.Glyph;
import com.velrotor.reader.parsers.PageParser;

import java.util.List;

/**
 * The zoomable image of one spread, its pages side by side: the spread bitmap with the search hits
 * marked and, while it is the spread being read, the vector glyphs of CachedGlyphs drawn sharp on
 * top, through the same matrix the image is shown with. Its item id is its first page (its tag).
 */
public class SpreadRecyclingImageView extends ImageView implements SpreadFragment {

    private static final String TAG = SpreadRecyclingImageView.class.getSimpleName();

    /**
     * Number of pages side by side in the drawable; its intrinsic width is split evenly among
     * them, so set this before a multi-page spread is drawn.
     */
    private int mPages = 1;
    private boolean mShowGlyphs;
    private final SparseArray<List<Word>> mWords = new SparseArray<>();
    private final Paint mHighlightPaint = new Paint();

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
    public int getTapThreshold() {
        return getResources().getDimensionPixelSize(R.dimen.spread_tap_threshold);
    }

    @Override
    public int getItemId() {
        // The tag must be an Integer. A null tag fails on unboxing, and any other type fails the
        // cast.
        return (Integer) getTag();
    }

    public void setPages(int pages) {
        mPages = pages;
    }

    public void setShowGlyphs(boolean showGlyphs) {
        mShowGlyphs = showGlyphs;
        invalidate();
    }

    /**
     * The search hits to mark on the page pageDelta pages right of the first.
     */
    public void setWords(int pageDelta, List<Word> words) {
        // Each page has one list of hits. Setting a page again replaces its list, and an empty
        // list clears its marks.
        mWords.put(pageDelta, words);
        // The colour is set on each call, so the paint has it before the first draw that marks
        // hits.
        mHighlightPaint.setColor(getResources().getColor(R.color.search_hit_highlight));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Float division keeps odd widths exact. For example, a 2000 px drawable holding 2 pages
        // gives 1000 px per page, and the right page starts at x = 1000.
        final float pageWidth = (float) drawable.getIntrinsicWidth() / mPages;
        canvas.save();
        // Padding first and then the image matrix, as ImageView draws its drawable, so the marks
        // stay on the image while it is zoomed or panned.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.concat(getImageMatrix());
        for (int i = 0; i < mWords.size(); i++) {
            final float left = mWords.keyAt(i) * pageWidth;
            for (Word word : mWords.valueAt(i)) {
                // Box coordinates are in units of a page getPageWidth() wide. For example, x = 50
                // on a 500-unit page 1000 px wide lands at 100 px.
                final float scaleX = pageWidth / word.getPageWidth();
                final float scaleY = (float) drawable.getIntrinsicHeight() / word.getPageHeight();
                for (WordBox box : word.getBoxes()) {
                    canvas.drawRect(left + box.getX() * scaleX, box.getY() * scaleY, left + (box.getX() + box.getWidth()) * scaleX,
                            (box.getY() + box.getHeight()) * scaleY, mHighlightPaint);
                }
            }
        }
        if (mShowGlyphs) {
            // Glyphs are in fixed point units of pages Glyph.DEFAULT_VECTOR_WIDTH wide, a right
            // page's already shifted by one page width
            final float scale = PageParser.PRE_SCALE_FACTOR * pageWidth / Glyph.DEFAULT_VECTOR_WIDTH;
            // This comes after the image matrix, so glyph units are zoomed with the image. The
            // scale stays in the canvas state until the restore below.
            canvas.scale(scale, scale);
            // The glyph lists are read under the CachedGlyphs class lock; code that changes them
            // must hold the same lock.
            synchronized (CachedGlyphs.class) {
                for (int pageDelta = 0; pageDelta < mPages; pageDelta++) {
                    for (Glyph glyph : CachedGlyphs.getGlyphs(pageDelta)) {
                        draw(canvas, glyph);
                    }
                }
            }
        }
        // Undoes the translation, matrix and scale, so nothing carries over to the next draw on
        // this canvas.
        canvas.restore();
    }

    /**
     * Glyphs without a path or a paint are skipped.
     */
    private static void draw(Canvas canvas, Glyph glyph) {
        if (glyph.path == null || glyph.paint == null) {
            return;
        }
        if (glyph.pathOffset != null) {
            // The offset applies to this glyph only, so it is undone before the next one.
            canvas.save();
            canvas.translate(glyph.pathOffset.x, glyph.pathOffset.y);
            canvas.drawPath(glyph.path, glyph.paint);
            canvas.restore();
        } else {
            canvas.drawPath(glyph.path, glyph.paint);
        }
    }
}
