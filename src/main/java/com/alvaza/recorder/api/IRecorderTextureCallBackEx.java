/*
 * Adds two notices: one after each frame finishes drawing, and one giving the camera preview
 * dimensions.
 */
package com.alvaza.recorder.api;

/**
 * Texture callback with the end of each drawn frame and the camera preview size.
 */
public interface IRecorderTextureCallBackEx extends IRecorderTextureCallBack {
    void onDrawFrameEnd();

    void onGetCameraPreviewSize(int width, int height);
}
