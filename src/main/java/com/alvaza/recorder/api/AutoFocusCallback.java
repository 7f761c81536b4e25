/*
 * Receives one boolean per focus request, telling the caller whether focusing succeeded.
 */
package com.alvaza.recorder.api;

/**
 * Result of a focus request.
 */
public interface AutoFocusCallback {
    void onAutoFocus(boolean success);
}
