package com.alvaza.base.lib.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * API level checks and the display metrics of the app context.
 */
public class CoreUtils {

    private static Context context;

    /**
     * Must run before getMetrics.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static DisplayMetrics getMetrics() {
        return context.getResources().getDisplayMetrics();
    }
}
