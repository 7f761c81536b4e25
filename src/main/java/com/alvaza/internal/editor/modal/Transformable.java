package com.alvaza.internal.editor.modal;

/**
 * Marks a visual item that can be moved, scaled and rotated.
 */
public interface Transformable {
}
