package com.alvaza.base.lib.utils;

import android.util.Log;

/**
 * SDK log: errors always go out, info only with debug enabled
 */
public class LogUtil {
    private static final String TAG = "AlvaZa";
    private static boolean debug = false;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }
}
