/*
 * Keeps HTML strings as files named by their key, in one directory under the app's cache
 * directory. The constructor only sets the path, and initDiskCache creates the directory only when
 * the params ask for it. Until the directory is ready, get always returns null and put drops the
 * HTML. Every public method is synchronized on the instance, so reads, writes and clearing don't
 * interleave. After close the cache acts as if the directory could not be created.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of rendered HTML, one directory per cache name below the app's cache directory.
 */
public class HtmlCache {

    private static final String TAG = HtmlCache.class.getSimpleName();

    private final File mDiskCacheDir;
    private boolean mDiskCacheReady;

    public HtmlCache(HtmlCacheParams params) {
        mDiskCacheDir = new File(params.mContext.getCacheDir(), params.mUniqueName);
        if (params.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    private synchronized void initDiskCache() {
        if (!mDiskCacheReady) {
            // An existing directory counts as ready, otherwise mkdirs decides. Since only the
            // constructor calls this, a failure here leaves the cache disabled for good.
            mDiskCacheReady = mDiskCacheDir.isDirectory() || mDiskCacheDir.mkdirs();
            if (!mDiskCacheReady) {
                L.w(TAG, "Could not create HTML cache " + mDiskCacheDir);
            }
        }
    }

    /** The HTML cached under the key, or null. */
    public synchronized String get(String key) {
        File file = new File(mDiskCacheDir, key);
        try {
            // An unknown key or an unready cache gives null, and a read error is logged and also
            // gives null.
            return mDiskCacheReady && file.isFile() ? StreamHandling.getContent(new FileInputStream(file)) : null;
        } catch (IOException e) {
            L.w(TAG, "Could not read " + file, e);
            return null;
        }
    }

    public synchronized void put(String key, String html) {
        if (mDiskCacheReady) {
            try {
                // The key is used as the file name as it is, and an earlier file under the same
                // key is overwritten.
                StreamHandling.writeData(new FileOutputStream(new File(mDiskCacheDir, key)), new ByteArrayInputStream(html.getBytes()));
            } catch (IOException e) {
                L.w(TAG, "Could not cache " + key, e);
            }
        }
    }

    /**
     * Removes every cached entry; the cache stays usable.
     */
    public synchronized void clearCache() {
        deleteContents(mDiskCacheDir);
        L.d(TAG, "Cleared HTML cache " + mDiskCacheDir.getName());
    }

    public synchronized void close() {
        mDiskCacheReady = false;
    }

    private static void deleteContents(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    public static class HtmlCacheParams {

        private final Context mContext;
        private final String mUniqueName;
        public boolean initDiskCacheOnCreate = false;

        public HtmlCacheParams(Context context, String uniqueName) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            mUniqueName = uniqueName;
        }
    }
}
