package com.alvaza.recorder.api;

/**
 * Front of the recorder's shared resources.
 */
public class RecorderCore {
    /**
     * Nothing is shared between sessions on the Java side: the engine's resources go with each
     * preview view (RecorderPreviewView.release).
     */
    public static void clearAllResource(boolean all) {
    }
}
