/*
 * Tap-to-focus for android.hardware.Camera. It scales a view tap into preview coordinates and
 * builds a focus rect of side 200 and a metering rect of side 300 in the camera's area space. It
 * then switches focus mode temporarily to auto, fixed or macro, runs autoFocus, and restores the
 * original mode in the camera callback after notifying the caller's callback. Any exception during
 * setup is printed and swallowed.
 */
package com.alvaza.recorder.camera;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.alvaza.recorder.api.AutoFocusCallback;

import java.util.ArrayList;
import java.util.List;

public class FocusUtil {

    /**
     * 聚焦
     */
    public static void focusAt(Camera camera, float x, float y, int viewWidth, int viewHeight
    , int previewWidth, int previewHeight, final AutoFocusCallback callback) {
        try {
            // Cancels any focus pass in progress before the areas and mode are replaced.
            camera.cancelAutoFocus();
            final Camera.Parameters params = camera.getParameters();
            params.setFocusAreas(null);
            if (params.getMaxNumFocusAreas() > 0) {
                // Example: a tap at 270 in a 540-wide view with a 1080-wide preview maps to 540.
                // The weight of 800 lies within Camera.Area's 1..1000 range.
                Rect focusRect = calcFocusRect(x / viewWidth * previewWidth, y / viewHeight * previewHeight
                        , previewWidth, previewHeight, 1f);
                ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                focusAreas.add(new Camera.Area(focusRect, 800));
                params.setFocusAreas(focusAreas);
            }
            params.setMeteringAreas(null);
            if (params.getMaxNumMeteringAreas() > 0) {
                // Scale 1.5 makes the metering square 300 units on a side, against 200 for focus.
                Rect meteringRect = calcFocusRect(x / viewWidth * previewWidth, y / viewHeight * previewHeight
                        , previewWidth, previewHeight, 1.5f);
                ArrayList<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                meteringAreas.add(new Camera.Area(new Rect(meteringRect), 800));
                params.setMeteringAreas(meteringAreas);
            }
            // Read before the mode is changed, so the callback can put it back.
            final String originalFocusMode = params.getFocusMode();
            final List<String> focusModes = params.getSupportedFocusModes();

            // Preference order is auto, then fixed, then macro. If none is supported, the current
            // mode is left as is.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            }

            camera.setParameters(params);
            // The caller's callback runs first, then the saved focus mode is restored through the
            // camera passed into this callback.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (null != callback)
                        callback.onAutoFocus(success);
                    Camera.Parameters params = camera.getParameters();
                    params.setFocusMode(originalFocusMode);
                    camera.setParameters(params);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a preview point into the camera's -1000..1000 area space. Preview x drives top and
     * bottom, preview y drives left and right, and then the rect is flipped vertically. Example: a
     * 1080x1920 preview tapped at (540, 960) with scale 1 gives -100..100 on both axes.
     */
    private static Rect calcFocusRect(float x, float y, int previewWidth, int previewHeight, float scale) {

        // Side length in area units: 200 at scale 1, 300 at scale 1.5.
        int areaL = (int) (200 * scale);

        int halfL = areaL / 2;


        // bottom and right are clamped after top and left, so the square shrinks at the edges.
        // Example: x at the full preview width gives top 900 and bottom 1000, only 100 units.
        int top = clampFocus((int) ((x / previewWidth) * 2000 - 1000) - halfL);
        int bottom = clampFocus(top + areaL);
        int left = clampFocus((int) ((y / previewHeight) * 2000 - 1000) - halfL);
        int right = clampFocus(left + areaL);

        RectF rectF = new RectF(left, top, right, bottom);

        Matrix matrix = new Matrix();
        // Negating y makes mapRect produce a sorted rect. Example: top 200 and bottom 400 become
        // top -400 and bottom -200.
        matrix.setScale(1, -1);//上下翻转
        matrix.mapRect(rectF);

        return new Rect(Math.round(rectF.left), Math.round(rectF.top),
                        Math.round(rectF.right), Math.round(rectF.bottom));
    }

    /**
     * Limits a coordinate to the -1000..1000 range that camera areas use.
     */
    private static int clampFocus(int x) {
        if (x > 1000) {
            return 1000;
        }
        if (x < -1000) {
            return -1000;
        }
        return x;

    }
}
