/*
 * Stand-in for the native renderer's render node (com.alvaza.graphics.RenderNode), which records
 * custom drawing for the engine. Here each start hands out a Canvas over a fresh bitmap of the
 * asked size, and end drops it.
 */
package com.alvaza.graphics;

public class RenderNode {

    public static RenderNode createRootNode() {
        return new RenderNode();
    }

    public Canvas start(int width, int height) {
        return new Canvas(width, height);
    }

    public void end(Canvas canvas) {
        if (canvas != null) {
            canvas.canvas.setBitmap(null);
            canvas.bitmap.recycle();
        }
    }

    public void destroy() {
    }
}
