/*
 * Callbacks for a preview layer: play and record state changes, and progress as a double.
 */
package com.alvaza.recorder.modal;

/**
 * Play and record state handed to a layer drawn over the preview.
 */
public interface LayerControl {
    void onStateChanged(boolean playing, boolean recordPlaying);

    void onProgress(double progress);
}
