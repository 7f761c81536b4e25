/*
 * Holds one mutable Canvas reference; bindCanvas swaps it on each frame, so an object handed out
 * once keeps drawing to the current target.
 */
package com.alvaza.utils.build;

import com.alvaza.graphics.Canvas;
import com.alvaza.models.CanvasObject;

/**
 * The CanvasObject handed to custom draw objects: it draws onto the canvas of the current render
 * callback, rebound on every frame.
 */
class DrawCanvasObject implements CanvasObject {

    private Canvas canvas;

    DrawCanvasObject(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * getCanvas returns whatever canvas was bound last, so drawing must follow the rebind for the
     * frame.
     */
    void bindCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public Canvas getCanvas() {
        return canvas;
    }
}
