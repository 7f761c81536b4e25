/*
 * Three static wrappers that write to the Android error log under one fixed tag; they differ only
 * in how the message is formatted.
 */
package com.alvaza.recorder.camera;

import android.util.Log;

/**
 * Logs recorder and camera failures.
 */
public class ErrorReporter {
    private static final String TAG = "RecorderCore(Error)";

    public static void report(Exception e) {
        // String.valueOf keeps a null message from breaking the call.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void reportException(Exception e) {
        Log.e(TAG, "exception: " + e.getMessage(), e);
    }

    public static void reportMessage(String msg) {
        Log.e(TAG, msg);
    }
}
