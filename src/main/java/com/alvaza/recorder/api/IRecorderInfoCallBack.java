/*
 * Single generic channel: a message code, an integer extra and an optional object.
 */
package com.alvaza.recorder.api;

/**
 * Messages from the preview renderer.
 */
public interface IRecorderInfoCallBack {
    void onInfo(int what, int extra, Object obj);
}
