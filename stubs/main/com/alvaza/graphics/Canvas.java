/*
 * Stand-in for the native renderer's canvas (com.alvaza.graphics.Canvas), whose drawing is done
 * by the engine's native code. Here it draws into an android.graphics.Canvas over a bitmap, and
 * nativeInit has nothing to set up.
 */
package com.alvaza.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class Canvas {
    final Bitmap bitmap;
    final android.graphics.Canvas canvas;

    Canvas(int width, int height) {
        bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        canvas = new android.graphics.Canvas(bitmap);
    }

    public static void nativeInit() {
    }

    public Rect getClipBounds() {
        return canvas.getClipBounds();
    }

    public int getWidth() {
        return canvas.getWidth();
    }

    public int getHeight() {
        return canvas.getHeight();
    }

    /**
     * The SDK paint has no platform counterpart here; the layer is saved without one.
     */
    public int saveLayer(int left, int top, int right, int bottom, Paint paint) {
        return canvas.saveLayer(left, top, right, bottom, null);
    }

    public void restoreToCount(int saveCount) {
        canvas.restoreToCount(saveCount);
    }

    public void translate(int dx, int dy) {
        canvas.translate(dx, dy);
    }
}
