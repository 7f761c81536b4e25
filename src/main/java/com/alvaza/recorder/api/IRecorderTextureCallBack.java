/*
 * One hook per drawn frame, taking a message code, payload and parameter, and returning a long.
 */
package com.alvaza.recorder.api;

/**
 * Custom draw hook on the preview's GL thread; the result goes back to the renderer.
 */
public interface IRecorderTextureCallBack {
    long onDrawFrame(int msg, Object data, int param);
}
