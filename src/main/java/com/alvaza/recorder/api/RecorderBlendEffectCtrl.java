package com.alvaza.recorder.api;

/**
 * Handle of a blend effect on the preview.
 */
public interface RecorderBlendEffectCtrl {
}
