/*
 * Stand-in for the native renderer's bitmap (com.alvaza.graphics.BitmapEx), whose pixels the
 * engine keeps natively. Here it wraps an android.graphics.Bitmap.
 */
package com.alvaza.graphics;

import android.graphics.Bitmap;

public class BitmapEx {
    private final Bitmap bitmap;

    private BitmapEx(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @return null for a null bitmap
     */
    public static BitmapEx createBitmap(Bitmap src) {
        return src == null ? null : new BitmapEx(src);
    }

    public static BitmapEx createBitmap(BitmapEx src, int x, int y, int width, int height) {
        return new BitmapEx(Bitmap.createBitmap(src.bitmap, x, y, width, height));
    }

    public static BitmapEx createBitmap(BitmapEx src, int x, int y, int width, int height,
                                        Matrix m, boolean filter) {
        return new BitmapEx(Bitmap.createBitmap(src.bitmap, x, y, width, height, m, filter));
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public boolean isRecycled() {
        return bitmap.isRecycled();
    }

    public void recycle() {
        bitmap.recycle();
    }
}
