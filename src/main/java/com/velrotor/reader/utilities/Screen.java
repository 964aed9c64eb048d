/*
 * Answers screen and device questions from the application context, using boolean resource flags
 * (is_tablet, has_high_dpi, has_two_panes) and the current display metrics. The is_tablet flag,
 * read through isBigScreen, drives the thumbnail type, the screen size enum and the device type,
 * so these three always agree with one another. getScreenSizeInInches relies on isInLandscape to
 * decide which pixel count pairs with which dpi. Every method is static and keeps no state between
 * calls.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;

public final class Screen {

    private static final String TAG = Screen.class.getSimpleName();

    public enum ScreenTypes {

        LARGE_SCREEN(1, "high"),
        MEDIUM_SCREEN(2, "medium"),
        SMALL_SCREEN(3, "small");

        private final int type;
        private final String name;

        ScreenTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }

    public enum DeviceTypes {

        PHONE(1, "phone"),
        TABLET(2, "tablet");

        private final int type;
        private final String name;

        DeviceTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }

    private Screen() {
    }

    public static boolean isBigScreen() {
        return Application.getAppContext().getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isScreenHighDpi() {
        return Application.getAppContext().getResources().getBoolean(R.bool.has_high_dpi);
    }

    public static boolean isLargeContentScreen(Resources resources) {
        final Configuration configuration = resources.getConfiguration();
        final int screenLayout = configuration.screenLayout;
        final int screenSizeMask = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // True for normal, large and xlarge size buckets; false for small and for layouts whose
        // size bits are undefined.
        return screenSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || screenSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Get the correct thumbnail type based on current screen size
     */
    public static FileType getThumbnailIdForScreen() {
        FileType thumbType;

        // Tablets, as flagged by is_tablet, get the large page thumbnail; every other device gets
        // the regular one.
        if (Screen.isBigScreen()) {
            thumbType = FileType.LARGE_THUMBNAIL_PAGE;
        } else {
            thumbType = FileType.THUMBNAIL_PAGE;
        }
        return thumbType;
    }

    public static double getScreenSizeInInches(DisplayMetrics displayMetrics) {
        double x_inches;
        double y_inches;

        // Example in landscape: 1920x1080 pixels at 480 dpi on both axes gives 4.0 and 2.25
        // inches, so the diagonal is sqrt(16 + 5.0625), about 4.59 inches.
        if (Screen.isInLandscape()) {  // x = width, y = height
            x_inches = (double) displayMetrics.widthPixels / displayMetrics.xdpi;
            y_inches = (double) displayMetrics.heightPixels / displayMetrics.ydpi;
        } else {  // x = height, y = width
            x_inches = (double) displayMetrics.heightPixels / displayMetrics.xdpi;
            y_inches = (double) displayMetrics.widthPixels / displayMetrics.ydpi;
        }

        // Pythagoras on the two side lengths gives the diagonal in inches.
        return Math.sqrt(Math.pow(x_inches, 2) + Math.pow(y_inches, 2));
    }

    /**
     * Get the screen size (small/medium/large)
     *
     * @return an enum describing the screen size for string replacement
     */
    public static ScreenTypes getScreenSize() {
        // Picks between LARGE_SCREEN and SMALL_SCREEN from the is_tablet flag alone.
        return isBigScreen() ? ScreenTypes.LARGE_SCREEN : ScreenTypes.SMALL_SCREEN;
    }

    /**
     * Get the ScreenDeviceType this device represents
     *
     * @return an enum describing the device type (phone/tablet) for string replacement
     */
    public static DeviceTypes getScreenDeviceType(Resources resources) {
        // Uses the same is_tablet flag as getScreenSize, so TABLET always pairs with LARGE_SCREEN.
        return isBigScreen() ? DeviceTypes.TABLET : DeviceTypes.PHONE;
    }

    public static void printScreenSize(Resources resources) {
        int size = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                L.d(TAG, "Screen size is: Small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                L.d(TAG, "Screen size is: Normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                L.d(TAG, "Screen size is: Large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                L.d(TAG, "Screen size is: Extra-Large");
                break;
            default:
                L.d(TAG, "Screen size is: Undefined");
                break;
        }
    }

    public static boolean isInLandscape() {
        final DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();
        // A square display counts as portrait, because width must be strictly greater than height.
        return metrics.widthPixels > metrics.heightPixels;
    }
    
    public static boolean hasTwoPanels() {
    	return Application.getAppContext().getResources().getBoolean(R.bool.has_two_panes);
    }

    public static int calculateDensitySize(Context context, int size) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // Scales size from the 160 dpi baseline. Casting to float first keeps the fraction: at 240
        // dpi a size of 10 gives 1.5 * 10 = 15, where integer division would give 10. The final
        // cast truncates the result.
        return (int) ((float) densityDpi / DisplayMetrics.DENSITY_DEFAULT * size);
    }

    public static boolean useWebP() {
    	return DebugPrefsUtil.isWebpSupportEnabled();
    }

    public static boolean useLargeWebP() {
        // Larger than xlarge is hard to check, so > 1024 in both dimensions is used.

        DisplayMetrics metrics = Application.getAppContext().getResources().getDisplayMetrics();

        // Both sides must be strictly above 1024, so the answer does not depend on orientation:
        // 1280x1200 is true, while 1024x768 and 1920x1000 are false.
        return metrics.widthPixels > 1024 && metrics.heightPixels > 1024;
    }
}
