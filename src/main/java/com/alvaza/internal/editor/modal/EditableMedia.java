package com.alvaza.internal.editor.modal;

/**
 * A media item whose display aspect ratio takes part in the output size calculation.
 */
public interface EditableMedia {
    float getDisAspectRatio(float fallback);
}
