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
}
