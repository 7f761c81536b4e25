/*
 * Overloads onPrepared with a SurfaceTexture, so the caller of an external source receives the
 * preview texture along with the status and message.
 */
package com.alvaza.recorder.api;

import android.graphics.SurfaceTexture;

/**
 * Callback of an external source with preview: prepared also hands the preview texture.
 */
public interface IRecorderExtSourceCallBack extends IRecorderCallBack {
    void onPrepared(int status, String msg, SurfaceTexture surfaceTexture);
}
