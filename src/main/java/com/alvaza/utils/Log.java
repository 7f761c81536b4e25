/*
 * Thin wrapper over android.util.Log. d and i check LogUtil.isDebug() on every call, so switching
 * debug on or off takes effect with the next message, while w and e always print.
 */
package com.alvaza.utils;

import com.alvaza.base.lib.utils.LogUtil;

/**
 * Log of the public SDK classes: warnings and errors always go out, debug and info only with
 * debug enabled (AlvaZa.initialize).
 */
public class Log {

    /**
     * Tag and message go through unchanged; nothing is built or printed when debug is off.
     */
    public static void d(String tag, String msg) {
        if (LogUtil.isDebug()) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LogUtil.isDebug()) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
