/*
 * A drawable vector shape: a Path together with the Paint used to draw it and an optional drawing
 * offset.
 */
package com.velrotor.reader.parsers;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class Glyph {

    private static final String TAG = Glyph.class.getSimpleName();

    /**
     * 1 << 10 is 1024.
     */
    public static final int DEFAULT_VECTOR_WIDTH = 1 << 10;

    public final Path path;
    /**
     * This stays null when the two-argument constructor is used, and it is not final, so it can be
     * set later.
     */
    public PointF pathOffset;
    public final Paint paint;

    public Glyph(final Path path, final Paint paint) {
        this.path = path;
        this.paint = paint;
    }

    public Glyph(final Path path,final PointF pathOffset, final Paint paint) {
        this.path = path;
        this.pathOffset = pathOffset;
        this.paint = paint;
    }
}
