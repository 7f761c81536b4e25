package com.alvaza.recorder.api;

/**
 * Handle of a media object shown on the preview.
 */
public interface RecorderMediaObjectCtrl {
}
