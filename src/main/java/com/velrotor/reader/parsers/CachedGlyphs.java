/*
 * Holds two process-wide glyph lists, one for the left page and one for the right page of a
 * spread, chosen by a page delta. Clearing and counting lock on the class. getGlyphs returns the
 * live lists themselves, so callers fill and read them directly.
 */
package com.velrotor.reader.parsers;

import java.util.ArrayList;
import java.util.List;

public final class CachedGlyphs {
    /** Tag for debugging */
    private static final String TAG = CachedGlyphs.class.getSimpleName();

    private static final List<Glyph> LEFT_PAGE_GLYPHS;
    private static final List<Glyph> RIGHT_PAGE_GLYPHS;
    static {
        LEFT_PAGE_GLYPHS = new ArrayList<Glyph>();
        RIGHT_PAGE_GLYPHS = new ArrayList<Glyph>();
    }

    private CachedGlyphs() {
    }

    public static void clearCached() {
        synchronized (CachedGlyphs.class) {
            LEFT_PAGE_GLYPHS.clear();
            RIGHT_PAGE_GLYPHS.clear();
        }
    }

    public static int getGlyphSize() {
        synchronized (CachedGlyphs.class) {
            return LEFT_PAGE_GLYPHS.size() + RIGHT_PAGE_GLYPHS.size();
        }
    }

    public static List<Glyph> getGlyphs(final int pageDelta) {
        // Any nonzero delta, such as 1 or -1, selects the right-page list.
        return (pageDelta == 0) ? LEFT_PAGE_GLYPHS : RIGHT_PAGE_GLYPHS;
    }
}
