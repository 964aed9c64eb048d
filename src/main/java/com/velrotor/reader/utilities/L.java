/*
 * Wraps android.util.Log: v and d go through only while the static debug flag is set, while i, w
 * and e always log.
 */
package com.velrotor.reader.utilities;

import android.util.Log;

/**
 * Logging facade. Debug and verbose output is written only while {@link #debug} is set.
 */
public final class L {

    /**
     * Public and mutable, and false until some caller sets it; every later call reads the current
     * value.
     */
    public static boolean debug;

    private L() {
    }

    public static boolean isLog() {
        return debug;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debug) {
            Log.d(tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
