/*
 * Logs a warning with the failing audio encoder result under the RecorderCore(Audio) tag, and does
 * nothing else.
 */
package com.alvaza.recorder;

import android.util.Log;

/**
 * Handles an audio encoder result of zero or less.
 */
class AudioErrorHandler {
    static void handleError(int ret) {
        Log.w("RecorderCore(Audio)", "audio encode failed: " + ret);
    }
}
