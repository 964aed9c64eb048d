package com.velrotor.reader.view.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * Decodes image streams. The bitmap is handed back in a SoftReference holding null when the stream
 * is null or cannot be decoded.
 */
public final class BitmapHelper {

    private static final String TAG = BitmapHelper.class.getSimpleName();

    private BitmapHelper() {
    }

    public static SoftReference<Bitmap> loadBitmap(InputStream in) {
        // The SoftReference can be cleared under memory pressure, so check get() on every use.
        return new SoftReference<>(decode(in, 1));
    }

    /**
     * Decodes the image at the smallest power-of-two reduction of sourceWidth that is still at
     * least width pixels wide.
     */
    public static SoftReference<Bitmap> loadScaledBitmap(InputStream in, Context context, int width, int sourceWidth) {
        int sampleSize = 1;
        // sourceWidth is the caller's figure; the stream is not measured. For example, 2000 for
        // 450 gives sample size 4 and a 500 px bitmap, because 250 would be too narrow. A width of
        // 0 or less means no reduction.
        while (width > 0 && sourceWidth / (sampleSize * 2) >= width) {
            sampleSize *= 2;
        }
        return new SoftReference<>(decode(in, sampleSize));
    }

    private static Bitmap decode(InputStream in, int sampleSize) {
        if (in == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Returns null when the data cannot be decoded. The stream is not closed here.
        return BitmapFactory.decodeStream(in, null, options);
    }
}
