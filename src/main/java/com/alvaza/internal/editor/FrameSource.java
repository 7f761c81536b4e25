package com.alvaza.internal.editor;

import android.graphics.SurfaceTexture;

/**
 * A texture the engine decodes frames into. SurfaceRenderer hands one to native code for each
 * texture it asks for.
 */
interface FrameSource {

    SurfaceTexture getSurfaceTexture();
}
