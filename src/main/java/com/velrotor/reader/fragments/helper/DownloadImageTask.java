/*
 * Loads one image for an ImageContainer on a background thread and hands the decoded bitmap back
 * on the UI thread through Notify. It reads the container's local file when that file exists,
 * downloads and stores the image first when a local path exists but the file does not, and streams
 * straight from the online location when the container has no local path. The bitmap travels
 * through publishProgress to onProgressUpdate, which calls the listener with the container and the
 * bitmap, which may be null.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Runner for downloading image for adapter. When it is done, the notify listener is given the container and the
 * loaded bitmap.
 * 
 *  
 */
public class DownloadImageTask extends AsyncTask<Void, Pair<ImageContainer, Bitmap>, Void> {

    /**
     * Called on the UI thread at most once per task; the bitmap is null when decoding produced
     * nothing.
     */
    public static interface Notify {
        public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap);
    }

    private static final String TAG = DownloadImageTask.class.getSimpleName();
    private final ImageContainer imageContainer;
    private final Notify notify;
    private final Context context;
    private final int width;
    private final int sourceWidth;
    private final FileType file;

    public DownloadImageTask(Context context, Notify notify, ImageContainer imageContainer, int width, int sourceWidth,
            FileType file) {
        super();
        this.context = context;
        this.notify = notify;
        this.imageContainer = imageContainer;
        this.width = width;
        this.sourceWidth = sourceWidth;
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Storage storage = Storage.getInstance();
        InputStream openInput = null;
        String localFile = imageContainer.getLocalLocation(file);
        boolean convertToInputStream = context.getResources().getBoolean(R.bool.debug);
        if (localFile == null || !storage.doesFileExists(localFile)) {
            if (localFile == null) {
                try {
                    String onlineLocation = getOnlineLocation();
                    if (onlineLocation != null && onlineLocation.length() > 0) {
                        openInput = URLHelper.getInputStream(onlineLocation);
                    }
                } catch (IOException e) {
                    // A failed connection is only logged; openInput stays null and the decoding
                    // step below still runs.
                    L.w(TAG, e.getMessage(), e);
                }
            } else if (!storage.doesFileExists(localFile)) {
                openInput = storage.writeFileAndLoad(getOnlineLocation(), localFile, convertToInputStream);
            }
        } else if (storage.doesFileExists(localFile)) {
            openInput = storage.loadFile(localFile, convertToInputStream);
        }

        try {
            Bitmap bitmap = null;
            // A width of -1 loads the image unscaled; any other width goes to the scaled loader
            // together with sourceWidth.
            if( width == -1 ) {
                bitmap = BitmapHelper.loadBitmap( openInput ).get();
            } else {
                bitmap = BitmapHelper.loadScaledBitmap(openInput, context, width, sourceWidth).get();
            }
            // Deleting the stored file when no bitmap comes out makes the next run for this
            // container take the download branch instead of reloading the same file.
            if (bitmap == null) {
                storage.deleteFile(imageContainer.getLocalLocation(file));
            }
            publishProgress(new Pair<ImageContainer, Bitmap>(imageContainer, bitmap));
        } finally {
            // Closes the stream even when decoding throws.
            Utils.closeQuietly(openInput);
        }

        return null;
    }

    private String getOnlineLocation() {
        return imageContainer.getOnlineLocation(file);
    }

    /**
     * Only the first pair is used, since doInBackground publishes exactly one per run.
     */
    @Override
    public void onProgressUpdate(Pair<ImageContainer, Bitmap>... pair) {
        if (notify != null && pair != null && pair.length > 0) {
            notify.isDoneDownloadingImage(pair[0].first, pair[0].second);
        }
    }
}
