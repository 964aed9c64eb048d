package com.velrotor.reader.parsers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache holds the parsed glyph lists, keyed by vector file name, and survives configuration
 * changes through a retained fragment.
 */
public class GlyphCache {

    /** TAG for debug statements */
    private static final String TAG = "GlyphCache";
    private static final int DEFAULT_MEM_CACHE_SIZE = 6;

    private GlyphCacheParams mCacheParams;
    private LruCache<String, List<Glyph>> mMemoryCache;

    /**
     * Creating a new GlyphCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use for the memory cache
     */
    private GlyphCache(GlyphCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Creating a new GlyphCache object using the specified parameters. If a existing cache is being
     * retained by a RetainFragment, then it will be used instead.
     *
     * @param fragmentManager
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    public static GlyphCache getInstance(FragmentManager fragmentManager, GlyphCacheParams cacheParams) {
        // Search for, or create an instance of the non-UI RetainFragment
        final RetainFragment retainFragment = findOrCreateRetainFragment(fragmentManager);

        // See if we already have an GlyphCache stored in RetainFragment
        GlyphCache glyphCache = (GlyphCache) retainFragment.getObject();

        // No existing GlyphCache, create one and store it in the RetainFragment
        if (glyphCache == null) {
            // The params are used only on first creation, and later calls get the retained
            // instance with its original size.
            glyphCache = new GlyphCache(cacheParams);
            retainFragment.setObject(glyphCache);
        }

        return glyphCache;
    }

    private void init(GlyphCacheParams cacheParams) {
        mCacheParams = cacheParams;
        mMemoryCache = new LruCache<String, List<Glyph>>(mCacheParams.memCacheSize) {
            @Override
            protected void entryRemoved(final boolean evicted, final String key, final List<Glyph> oldValue, final List<Glyph> newValue) {
                L.d(TAG, "Removed glyphs for " + key);
            }

            @Override
            protected int sizeOf(String key, List<Glyph> glyphs) {
                // The cache size is measured in glyph lists, each list counts as one entry.
                return (glyphs != null) ? 1 : 0;
            }
        };
    }

    /*
     * Load the vector data to the cache.
     * Parses the vector data, shifted right by pageDelta page widths, and adds the content to a
     * list. The list is then added to the memory cache under getCacheKey(vectorFilename, pageDelta)
     */
    public synchronized void loadGlyphsToCache(String vectorFilename, int pageDelta) {
        // A cache hit skips parsing completely, and because the method is synchronized, concurrent
        // callers never parse the same file twice.
        List<Glyph> cachedGlyphs = getGlyphsFromMemCache(getCacheKey(vectorFilename, pageDelta));

        if (cachedGlyphs == null) {

            Storage storage = Storage.getInstance();

            if (storage.doesFileExists(vectorFilename)) {
                FileInputStream vectorFileInputStream = null;
                try {
                    vectorFileInputStream = storage.loadFile(vectorFilename, false);
                    final BufferedReader vectorReader = new BufferedReader(new InputStreamReader(vectorFileInputStream), Application.getAppContext().getResources().getInteger(R.integer.buffer_size_2k));
                    // A pageDelta of 0 means no horizontal offset is added.
                    cachedGlyphs = loadVectorData(vectorReader, pageDelta);

                    // A failed parse returns null, and addGlyphsToCache ignores null, so nothing
                    // is cached and the next call tries again.
                    addGlyphsToCache(getCacheKey(vectorFilename, pageDelta), cachedGlyphs);
                } finally {
                    if (vectorFileInputStream != null) {
                        try {
                            vectorFileInputStream.close();
                        }
                        catch (IOException e) {
                            // Exception not handled.
                        }
                    }
                }
            }
        }
    }

    private List<Glyph> loadVectorData(final Reader vectorReader, int pageDelta) {
        // This lock is held on the Glyph class, so parsing is serialized across all GlyphCache
        // instances.
        synchronized(Glyph.class) {
            final List<Glyph> glyphs = new ArrayList<Glyph>();

            final int[] sizeInformation = new int[PageParser.SIZE_ARRAY];
            final char[] sizeBuffer = new char[PageParser.CHAR_BUFFER_SIZE];
            try {
                final String sizeString = PageParser.readSizeInformation(vectorReader, sizeBuffer);
                try {
                    PageParser.parseOffSetAndSize(sizeInformation, sizeString);
                } catch (NumberFormatException nfe) {
                    L.e(TAG, nfe.getMessage(), nfe);
                }

                final long startParsing = System.nanoTime();

                // The offset is pageDelta times the width, for example 1 * 1024 = 1024 units to
                // the right.
                int offset = pageDelta * sizeInformation[PageParser.WIDTH];

                // The header length is passed on so that byte positions in error messages count
                // from the start of the file.
                PageParser.parseContent(vectorReader, glyphs, sizeString.length(), offset);
                final int oneMillion =  Application.getAppContext().getResources().getInteger(R.integer.nano_seconds_in_milliseconds);
                L.v(TAG, "time_parsing_vector_format" + (" " + (System.nanoTime() - startParsing) / oneMillion));

            } catch (IOException e) {
                L.e(TAG, "error_parsing_content" + (" " + e.getMessage()), e);
                return null;
            } finally {
                // This closes the reader that the caller passed in, so the reader cannot be used
                // after this call.
                if (vectorReader != null) {
                    try {
                        vectorReader.close();
                    } catch (IOException e) {
                        L.w(TAG, e.getMessage(), e);
                    }
                }
            }
            return glyphs;
        }

    }

    /**
     * The cache key of a vector file read as the page pageDelta pages right of the spread's first.
     */
    public static String getCacheKey(String vectorFilename, int pageDelta) {
        return pageDelta == 0 ? vectorFilename : vectorFilename + "#" + pageDelta;
    }

    /**
     * Adds glyphs to the memory cache.
     * @param url The vector file name that will be used as a key.
     * @param glyphs The glyphs to add to the cache.
     */
    public void addGlyphsToCache(String url, List<Glyph> glyphs) {
        // Add to memory cache
        if (url != null && glyphs != null && mMemoryCache != null) {
            mMemoryCache.put(url, glyphs);
        }
    }

    /**
     * Get the glyphs from the memory cache and return them.
     *
     * @param url The vector file name used as key in the cache.
     * @return The glyphs found in the cache or
     *      null if nothing was found.
     */
    public List<Glyph> getGlyphsFromMemCache(String url) {
        List<Glyph> memValue = null;

        if (mMemoryCache != null) {
            memValue = mMemoryCache.get(url);
        }

        return memValue;
    }

    /**
     * Clears the memory cache associated with this GlyphCache object.
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * A holder class that contains the cache parameters.
     */
    public static class GlyphCacheParams {

        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

    }

    /**
     * Locate an existing instance of this Fragment or if not found, create and
     * add it using FragmentManager.
     *
     * @param fm The FragmentManager manager to use.
     * @return The existing instance of the Fragment or the new instance if just
     *         created.
     */
    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment retainFragment = (RetainFragment)fm.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after state has been saved; a state loss here
            // only means the cache is rebuilt later.
            fm.beginTransaction().add(retainFragment, TAG)
                    .commitAllowingStateLoss();
        }
        return retainFragment;
    }

    /**
     * A simple non-UI Fragment that stores a single Object and is retained over configuration
     * changes. It will be used to retain the GlyphCache object.
     */
    public static class RetainFragment extends Fragment {
        private Object mObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store a single object in this Fragment.
         *
         * @param object The object to store
         */
        public void setObject(Object object) {
            mObject = object;
        }

        /**
         * Get the stored object.
         *
         * @return The stored object
         */
        public Object getObject() {
            return mObject;
        }
    }

}
