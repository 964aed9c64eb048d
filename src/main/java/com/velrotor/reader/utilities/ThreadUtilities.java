package com.velrotor.reader.utilities;

public final class ThreadUtilities {

    private static final String TAG = ThreadUtilities.class.getSimpleName();

    private ThreadUtilities() { }

    /**
     * Sleeps the calling thread for the given milliseconds; an interrupt ends the sleep early, is
     * logged as a warning under the caller's tag and is set again on the thread.
     */
    public static void sleep(String tag, int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            L.w(tag, e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Same as the two-argument sleep, but an interrupt is logged at debug level and only when
     * debug is true.
     */
    public static void sleep(String tag, boolean debug, int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            if (debug) {
                L.d(tag, e.getMessage(), e);
            }
            Thread.currentThread().interrupt();
        }
    }

}
