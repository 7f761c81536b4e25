/*
 * Stateless static helpers: unit conversion, integer alignment, power-of-two sampling used with
 * the platform decoder, and rectangle fitting. In the rectangle helpers a ratio is width over
 * height, and it is compared with the area's own width over height to decide which side is kept.
 */
package com.alvaza.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.MediaObject2;

/**
 * Small helpers of the SDK: time unit conversion between the public API (seconds) and the engine
 * (milliseconds), placement rectangles and bitmap sampling.
 */
public class MiscUtils {

    /**
     * Seconds to milliseconds, rounded to the nearest ms: 1.2345 s gives 1235 ms.
     */
    public static int s2ms(float s) {
        // Math.round on a float returns an int, so inputs above about 2147483 s clamp to
        // Integer.MAX_VALUE.
        return Math.round(s * 1000);
    }

    /**
     * Milliseconds to seconds: 1500 ms gives 1.5 s.
     */
    public static float ms2s(int ms) {
        // Float division keeps the fraction; 1 ms gives 0.001 s.
        return ms / 1000f;
    }

    /**
     * Rounds value to the nearest multiple of align: 101 with 2 gives 102, 100 stays 100.
     */
    public static int alignValue(int value, int align) {
        // Adding half of align before the integer division rounds halves up: 101 with 4 gives (101
        // + 2) / 4 * 4 = 100, and 102 with 4 gives 104. An align of 0 throws ArithmeticException.
        return (value + align / 2) / align * align;
    }

    /**
     * The largest power of two that keeps both sides at or above the target: 4000x3000 into
     * 1000x700 gives 4. A target side of 0 or less gives 1.
     */
    public static int getInSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (targetWidth > 0 && targetHeight > 0) {
            // Uses integer division; the loop doubles only while both sides would still reach
            // their targets after the next halving, so the result is never below 1.
            while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
                sample *= 2;
            }
        }
        return sample;
    }

    /**
     * Decodes an image file through the platform decoder; null when it cannot be read.
     */
    public static Bitmap sysDecodeImageFile(String path, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 are raised to 1, which decodes at full size.
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A box of the given ratio, as large as fits, centred in clip.
     */
    public static Rect buildSize(float ratio, Rect clip) {
        Rect rect = new Rect();
        MediaObject2.fitRect(clip.width(), clip.height(), ratio, rect);
        // Shifting by clip's top-left corner places the fitted box in clip's own coordinates.
        rect.offset(clip.left, clip.top);
        return rect;
    }

    /**
     * A box of the given ratio covering width x height, centred, in pixels relative to it: ratio
     * 1 in 400x200 gives (0, -100, 400, 300).
     */
    public static void fixShowRectByExpanding(float ratio, int width, int height, RectF out) {
        float w, h;
        // An area wider than the ratio keeps its width, and the height grows past the area;
        // otherwise the height is kept and the width grows. Ratio 2 in 200x400 gives (-300, 0,
        // 500, 400).
        if (width / (float) height > ratio) {
            w = width;
            h = width / ratio;
        } else {
            h = height;
            w = height * ratio;
        }
        out.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
    }

    /**
     * A box of the given ratio fitting inside width x height, centred, as fractions of it: ratio 1
     * in 400x200 gives (0.25, 0, 0.75, 1).
     */
    public static void fixShowRectF(float ratio, int width, int height, RectF out) {
        float w, h;
        // The opposite choice to fixShowRectByExpanding: the side that would overflow is clamped.
        // Ratio 2 in 200x400 gives (0, 0.375, 1, 0.625).
        if (width / (float) height > ratio) {
            h = height;
            w = height * ratio;
        } else {
            w = width;
            h = width / ratio;
        }
        out.set((width - w) / 2 / width, (height - h) / 2 / height,
                (width + w) / 2 / width, (height + h) / 2 / height);
    }

    /**
     * A copy of rect scaled about its centre: 100x100 by 1.05 gives 105x105 on the same centre.
     */
    public static RectF zoomRectF(RectF rect, float scaleX, float scaleY) {
        // A scale below 1 shrinks the box; the input rect is left unchanged because a new RectF is
        // returned.
        float dx = rect.width() * (scaleX - 1) / 2;
        float dy = rect.height() * (scaleY - 1) / 2;
        return new RectF(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy);
    }
}
