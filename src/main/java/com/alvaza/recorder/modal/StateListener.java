/*
 * One callback telling whether an effect's camera frame is now enabled.
 */
package com.alvaza.recorder.modal;

/**
 * Told when the camera frame state of an effect changes.
 */
public interface StateListener {
    void onStateChanged(boolean enabled);
}
