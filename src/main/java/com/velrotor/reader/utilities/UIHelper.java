/*
 * Static helpers for colouring and sizing views: a colour filter that desaturates a session photo
 * and blends it toward a given colour, colour scaling and classification, drawable tinting, sizing
 * a list to its rows, status bar animation and toasts posted from any thread. The three scrim
 * constants are read from float resources when the class is first loaded. The application context
 * behind Application.getAppContext() must therefore be ready before any member of UIHelper is
 * touched. Only the scrim filter and scaleSessionColorToDefaultBG read those constants.
 */
package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.lang.ref.SoftReference;

public final class UIHelper {
    private final static String TAG = UIHelper.class.getSimpleName();

    public static final float SESSION_PHOTO_SCRIM_ALPHA = ResourcesUtilities.getFloatValue(R.dimen.top_photo_scrim_alpha);
    public static final float SESSION_PHOTO_SCRIM_SATURATION = ResourcesUtilities.getFloatValue(R.dimen.top_photo_scrim_saturation);
    public static final float SESSION_BG_COLOR_SCALE_FACTOR = ResourcesUtilities.getFloatValue(R.dimen.top_photo_bg_color_scale_factor);

    private UIHelper() {
    }

    /**
     * Builds a row-major 4x5 colour matrix with one row per output channel and a fifth column that
     * is an offset. Each output channel is a times the partly desaturated pixel plus (1 - a) times
     * the given colour. For example, with a = 0.6 and s = 1, a pixel red of 200 over a scrim red
     * of 100 becomes 0.6 * 200 + 0.4 * 100 = 160.
     */
    public static ColorFilter makeSessionImageScrimColorFilter(final int color) {
        final float[] mat = new float[4 * 5];
        final float a = SESSION_PHOTO_SCRIM_ALPHA;
        final float s = SESSION_PHOTO_SCRIM_SATURATION;

        // the sums of each row of the saturation matrix have to equal 1.0 for the selected color to maintain its
        // brightness

        // r
        mat    [0*5+0]      = (+0.213f + 0.787f * s) * a;
        // Before scaling by a, the r row sums to (0.213 + 0.787s) + (0.715 - 0.715s) + (0.072 -
        // 0.072s) = 1.0 for any s. With s = 1 only the diagonal term is left, and with s = 0 every
        // row has the same weights, so the pixel turns grey.
        mat    [0*5+1]      = (+0.715f - 0.715f * s) * a;
        mat    [0*5+2]      = (+0.072f - 0.072f * s) * a;
        mat    [0*5+3]      = 0.0f;
        // The offset is in 0..255 channel units, so the scrim colour adds its channel value
        // weighted by 1 - a, whatever the pixel is.
        mat    [0*5+4]      = Color.red  (color) * (1 - a);

        // g
        mat    [1*5+0]      = (+0.213f - 0.213f * s) * a;
        // 0.28500003f is 1 - 0.715 in float, which keeps the g row summing to 1.0 like the others.
        mat    [1*5+1]      = (+0.715f + 0.28500003f * s) * a;
        mat    [1*5+2]      = (+0.072f - 0.072f * s) * a;
        mat    [1*5+3]      = 0.0f;
        mat    [1*5+4]      = Color.green(color) * (1 - a);

        // b
        mat    [2*5+0]      = (+0.213f - 0.213f * s) * a;
        mat    [2*5+1]      = (+0.715f - 0.715f * s) * a;
        mat    [2*5+2]      = (+0.072f + 0.928f * s) * a;
        mat    [2*5+3]      = 0.0f;
        mat    [2*5+4]      = Color.blue (color) * (1 - a);

        // a
        mat    [3*5+0]      = 0.0f;
        mat    [3*5+1]      = 0.0f;
        mat    [3*5+2]      = 0.0f;
        mat    [3*5+3]      = 0.0f;
        mat    [3*5+4]      = 255.0f;

        return new ColorMatrixColorFilter(mat);
    }

    public static int scaleSessionColorToDefaultBG(final int color) {
        return scaleColor(color, SESSION_BG_COLOR_SCALE_FACTOR, false);
    }

    /**
     * Multiplies red, green and blue by scale and rounds each one; alpha is scaled only when alpha
     * is true. For example, 0.5 turns a red of 201 into 101, because 100.5 rounds up. The results
     * are valid channel values only while each product stays within 0..255.
     */
    public static int scaleColor(final int color, final float scale, final boolean alpha) {
        final int aOrig = Color.alpha(color);
        return Color.argb(
                (alpha? Math.round(aOrig * scale) : aOrig),
                Math.round(Color.red(color) * scale),
                Math.round(Color.green(color) * scale),
                Math.round(Color.blue(color) * scale)
        );
    }

    /***
     *
     * @param resources A Resources object to get the dimension from
     * @return Returns the height/width ratio of the default book thumb
     */
    public static float calculateThumbHWRatio(final Resources resources ) {
        // The cast to float before dividing avoids integer division: a height of 300 and a width
        // of 200 give 1.5 instead of 1.
        return ((float) resources.getInteger(R.integer.default_catalog_thumb_height)) /
                resources.getInteger(R.integer.default_catalog_thumb_width);
    }

    /***
     *
     * @param resources A Resources object to get the dimension from
     * @return Returns the width/height ratio of the default book thumb
     */
    public static float calculateThumbWHRatio(final Resources resources ) {
        return (resources.getInteger(R.integer.default_catalog_thumb_width) /
                ((float) resources.getInteger(R.integer.default_catalog_thumb_height)));
    }

    /**
     * Sets the list's layout height to the measured height of every adapter row plus the dividers
     * between them, so the list is as tall as its whole content. It has to run after the adapter
     * is set, and again when the data changes. A null adapter leaves the height untouched, and an
     * empty adapter gives 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The width spec uses the list's current width in UNSPECIFIED mode, so rows may measure to
        // any width. Before layout that width is 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convert view, so the adapter may reuse one
            // view; each row is measured right after it is bound.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n rows have n - 1 dividers, and no rows none. For example, 3 rows of 50 px with 2 px
        // dividers give 154.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void paintDrawableWithAccentColor(Drawable drawableToPaint) {
        // MULTIPLY tints with the theme accent colour: white areas take the accent, black stays
        // black and transparent areas stay transparent.
        drawableToPaint.setColorFilter(new PorterDuffColorFilter(Application.getAppContext().getResources().getColor(R.color.theme_accent_1), PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Computes brightness as 0.299 R + 0.587 G + 0.114 B over 255 and calls the colour dark when 1
     * minus that is at least 0.4; alpha is ignored. Pure green gives 1 - 0.587 = 0.413, so it is
     * dark. Yellow gives 1 - 0.886 = 0.114, so it is light.
     */
    public static boolean isColorDark(int color){
        double darkness = 1-(0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.4){
            return false; // It's a light color
        }else{
            return true; // It's a dark color
        }
    }

    /**
     * colorId must be a colour resource id, not a colour value; it is resolved through the
     * application context.
     */
    public static void paintDrawable(Drawable drawableToPaint, int colorId) {
        drawableToPaint.setColorFilter(Application.getAppContext().getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
    }

    @Deprecated
    public static int calculateDensitySize(Context context, int size) {
        // Scales by densityDpi relative to DENSITY_DEFAULT (160) and then truncates. At 240 dpi
        // the factor is 1.5, so 3 becomes 4, not 5.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaleFactor = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        size = (int) (size * scaleFactor);
        return size;
    }

    /**
     * Single-attribute query reused on every call; index 0 in getDimension refers to this entry.
     */
    private static final int[] RES_IDS_ACTION_BAR_SIZE = { R.attr.actionBarSize };

    /**
     * Returns the app theme's actionBarSize in pixels, truncated to int. It returns 0 when the
     * context, its theme or the styled array is missing, or when the attribute is unset. Unlike
     * ResourcesUtilities.getActionBarHeight, it reads the given context's theme and caches
     * nothing.
     */
    public static int calculateActionBarSize(Context context) {
        if (context == null)
            return 0;

        Resources.Theme curTheme = context.getTheme();
        if (curTheme == null)
            return 0;

        TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
        if (att == null)
            return 0;

        float size = att.getDimension(0, 0);
        att.recycle();
        return (int) size;
    }

    /**
     * from and to are colour resource ids, not colours. ArgbEvaluator interpolates each ARGB
     * channel between them over 400 ms. Below Lollipop nothing happens, because
     * Window.setStatusBarColor exists only from that API level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void animateStatusBarColor(final Window window, int from, int to){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Application.getAppContext().getResources().getColor(from),  Application.getAppContext().getResources().getColor(to));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    window.setStatusBarColor((Integer)animation.getAnimatedValue());
                }

            });
            colorAnimation.setDuration(400); //set duration
            colorAnimation.start();
        }
    }

    /**
     * Shows a toast on the activity's UI thread from whichever thread runs it. The activity is
     * held only through a SoftReference, so a pending toast does not keep it alive. Once the
     * reference is cleared, run does nothing.
     */
    public static class DisplayToast implements Runnable {
        private final SoftReference<Activity> activitySoftReference;
        private final String message;
        private final int duration;

        public DisplayToast(Activity activity, String message, int duration) {
            this.activitySoftReference = new SoftReference<Activity>(activity);
            this.message = message;
            this.duration = duration;
        }

        @Override
        public void run() {
            final Activity activity = activitySoftReference.get();
            if (activity != null) {
                // runOnUiThread runs the block at once when already on the UI thread and otherwise
                // posts it there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // duration goes straight to Toast.makeText, so it must be
                        // Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
                        Toast.makeText(activity, message, duration).show();
                    }
                });
            }
        }
    }
}
