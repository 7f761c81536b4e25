/*
 * Listener for the whole recorder lifecycle: permission failure, preparation, record begin, end
 * and failure, camera events and status polls, each with a result code plus a message or path.
 */
package com.alvaza.recorder.api;

/**
 * Main recorder callback. Prepared, camera and record notices arrive on the main thread.
 */
public interface IRecorderCallBack {
    void onPermissionFailed(int code, String msg);

    void onPrepared(int status, String msg);

    void onRecordBegin(int result, String path);

    void onRecordEnd(int result, String path);

    void onRecordFailed(int code, String msg);

    void onCamera(int result, String msg);

    void onGetRecordStatus(int status, int progress, int extra);
}
