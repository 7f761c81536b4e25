package com.alvaza.recorder.api;

/**
 * Handle of a filter effect on the preview.
 */
public interface RecorderFilterEffectCtrl {
}
