/*
 * Static helpers that read typed arrays, resources, a key=value asset and display metrics, convert
 * colours and drawables, and load an image over HTTP. Most of them go through
 * Application.getAppContext(). The status bar and action bar heights are cached in static fields,
 * where 0 means not yet known. A lookup that yields 0 is therefore repeated on the next call.
 */
package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ResourcesUtilities {
    /**
     * Pixel caches shared by all callers and never reset, so a later configuration change is not
     * reflected.
     */
    private static int mStatusBarHeight = 0;
    private static int mActionbarHeight  = 0;

    private ResourcesUtilities() { }

    private static final String TAG = ResourcesUtilities.class.getSimpleName();

    /**
     * Returns null instead of reading past the end when index is not below the length; a negative
     * index is not checked.
     */
    public static String getString(TypedArray array, int index) {
        return array.length() > index ? array.getString(index) : null;
    }

    /**
     * Returns 0 when index is out of range or the entry is not a resource reference; the array is
     * recycled only after the read.
     */
    public static int getArrayResourceId(final Context context, int arrayResourceId, int index) {
        int resourceId = 0;
        TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
        if (array != null) {
            if (index < array.length())
                resourceId = array.getResourceId(index, 0);

            array.recycle();
        }
        return resourceId;
    }

    /**
     * Returns the resolved colour value at index, not a resource id. It returns 0 (transparent
     * black) when index is out of range or the entry is not a colour.
     */
    public static int getArrayColorResourceId(final Context context, int arrayResourceId, int index) {
        int colorResourceId = 0;
        TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
        if (array != null) {
            if (index < array.length())
                colorResourceId = array.getColor(index, 0);

            array.recycle();
        }
        return colorResourceId;
    }

    /**
     * One entry per array element, in order, with 0 for elements that are not resource references.
     */
    public static List<Integer> getArrayResourceIDs(Context context, int arrayResourceId)
    {
        List<Integer> resourceIDs = new ArrayList<Integer>();
        TypedArray array = context.getResources().obtainTypedArray(arrayResourceId);
        if (array != null){
            for (int i=0; i< array.length(); i++){
                resourceIDs.add(array.getResourceId(i, 0));
            }
            array.recycle();
        }

        return resourceIDs;
    }

    /**
     * %08x prints eight hex digits, and the first two (alpha) are dropped: 0xFF3366CC gives
     * "ff3366cc", then "#3366cc".
     */
    public static String convertColor2Html(int color){
        String hexColor = String.format("%08x", color);
        if (hexColor.length() == 6){
            hexColor = '#' + hexColor;
        }
        else{
            hexColor = '#' + hexColor.substring(2);
        }
        return hexColor;
    }

    /**
     * Returns the value from the first line whose key matches exactly, or null when the asset
     * can't be read or no line matches. split cuts at every '=', so "a=b=c" yields "b", and "a="
     * has no value and is skipped.
     */
    public static String getConfigFromAsset(final Context context, final String pathToAsset, final String key){

        String result = null;

        InputStream stream = null;
        BufferedReader in = null;
        try {
            stream = context.getAssets().open(pathToAsset);
            in = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = in.readLine()) != null) {
                final String[] keyValues = line.split("=");
                if(keyValues.length > 1 && key.equals(keyValues[0]) ) {
                    result = keyValues[1];
                    break;
                }
            }
        } catch (IOException e) {

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (IOException e) {}
        }
        return result;
    }


    /**
     * resourceId must be a format string whose first argument receives the default term. For
     * example, "Delete %1$s?" gets that term in place of %1$s.
     */
    public static String getStringWithDefaultPublicationTerm(int resourceId) {
        Resources resources = Application.getAppContext().getResources();
        String defaultTerm = resources.getString(R.string.defaultPublicationTerm);
        return resources.getString(resourceId, defaultTerm);
    }

    public static String getStringWithDefaultPublicationsTerm(int resourceId) {
        Resources resources = Application.getAppContext().getResources();
        String defaultTerm = resources.getString(R.string.defaultPublicationsTerm);
        return resources.getString(resourceId, defaultTerm);
    }

    /**
     * Upper-cases only the first character, so "eBook" becomes "EBook"; null or empty input gives
     * "".
     */
    public static String getFirstLetterUpperCase(final String string){
        if (string!=null && string.length() > 0) {
            return Character.toUpperCase(string.charAt(0)) + string.substring(1);
        }
        else return "";

    }

    /**
     * A BitmapDrawable yields its own bitmap. Any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size, which also resets its bounds to that size. Such a drawable
     * needs a positive intrinsic width and height, because createBitmap rejects sizes below 1.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Downloads and decodes while blocking, so it must run off the main thread. I/O errors
     * propagate, and the connection is disconnected either way. If decoding fails, the drawable
     * wraps a null bitmap.
     */
    public static Drawable drawableFromUrl(String url) throws IOException {
        Bitmap bitmap;
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        try {
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } finally {
            connection.disconnect();
        }
        return new BitmapDrawable(Application.getAppContext().getResources(), bitmap);
    }


    /**
     * 48 px for hdpi, 96 px for xxhdpi, and 64 px for xhdpi and every other density.
     */
    public static int getIconSize(){
        int iconSize = 64;
        DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                iconSize = 48;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                iconSize = 64;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                iconSize = 96;
                break;
        }

        return iconSize;
    }

    public static int getStatusBarHeight() {
        if(mStatusBarHeight == 0) {
            // Looks up the platform dimension by name. If it is not found, the cache stays 0 and
            // the lookup runs again next time.
            int resourceId = Application.getAppContext().getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                mStatusBarHeight = Application.getAppContext().getResources().getDimensionPixelSize(
                        resourceId);
            }
        }
        return mStatusBarHeight;
    }

    public static int getActionBarHeight() {
        if(mActionbarHeight == 0) {
            // Reads the platform actionBarSize from the application context's theme, so the value
            // follows the application theme.
            TypedArray styledAttributes = Application.getAppContext().getTheme()
                    .obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            mActionbarHeight = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();
        }

        return mActionbarHeight;
    }

    /**
     * resolveRefs follows references to the final value, which must be a float, since getFloat
     * reads the raw data as one.
     */
    public static float getFloatValue(final int resId) {
        TypedValue outValue = new TypedValue();
        Application.getAppContext().getResources().getValue(resId, outValue, true);
        return outValue.getFloat();
    }
}
