/*
 * Adds onScreenShot, which reports a result code together with the saved file path.
 */
package com.alvaza.recorder.api;

/**
 * A recorder callback that also gets the result of a shot to a file.
 */
public interface IRecorderCallBackShot extends IRecorderCallBack {
    void onScreenShot(int code, String path);
}
