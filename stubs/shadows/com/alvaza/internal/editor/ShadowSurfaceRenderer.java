/*
 * Stand-in: the native engine's renderer behind SurfaceRenderer. It holds a non-zero native
 * context with the weak reference for events, and "renders" the frame at the play position of
 * the editor it was handed to (there is no GL on the host).
 */
package com.alvaza.internal.editor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(SurfaceRenderer.class)
public class ShadowSurfaceRenderer {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private SurfaceRenderer realObject;
    private Object rendererRef;
    private ShadowEnhanceVideoEditor source;

    void setSource(ShadowEnhanceVideoEditor source) {
        this.source = source;
    }

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object obj) {
        rendererRef = obj;
        ReflectionHelpers.setField(realObject, "m_lNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected void native_initRenderer(int state, int width, int height) {
    }

    /**
     * The time of the frame drawn, or -1 while no editor feeds this renderer.
     */
    @Implementation
    protected long native_renderFrame(int renderMode) {
        return source == null ? -1 : source.renderFrame();
    }

    @Implementation
    protected void native_reset() {
    }

    @Implementation
    protected void native_viewDestroyed() {
    }

    @Implementation
    protected void native_release() {
        source = null;
        ReflectionHelpers.setField(realObject, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
