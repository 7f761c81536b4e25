/*
 * Hooks for app-supplied zoom: the recorder passes the opened camera to setMainCamera and reads
 * the zoom value from getZoomValue.
 */
package com.alvaza.recorder.api;

import android.hardware.Camera;

/**
 * App-supplied zoom: gets the opened camera and gives the zoom value applied on each open.
 */
public interface ICameraZoomHandler {
    void setMainCamera(Camera camera);

    void initializeZoom();

    int getZoomValue();
}
