/*
 * Delivers each preview frame's byte buffer together with its width and height.
 */
package com.alvaza.recorder.api;

/**
 * Raw camera preview frames (NV21) with the preview size.
 */
public interface IRecorderPreivewCallBack {
    void onPreviewFrame(byte[] data, int width, int height);
}
