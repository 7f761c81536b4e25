package com.alvaza.base.lib.utils;

import android.os.Build;

/**
 * API level checks.
 */
public class CoreUtils {

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
