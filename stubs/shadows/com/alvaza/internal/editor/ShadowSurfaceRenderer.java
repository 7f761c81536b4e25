/*
 * Stand-in: the native engine's renderer behind SurfaceRenderer. It holds a non-zero native
 * context with the weak reference for events, and "renders" the frame at the play position of
 * the editor it was handed to (there is no GL on the host). A frame rendered with capture (mode 1)
 * hands back a white bitmap of the configured size, as the engine reads back the drawn frame.
 */
package com.alvaza.internal.editor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SurfaceRenderer.class)
public class ShadowSurfaceRenderer {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private SurfaceRenderer realObject;
    private Object rendererRef;
    private ShadowEnhanceVideoEditor source;
    private int width;
    private int height;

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
        if (state == 1) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The time of the frame drawn, or -1 while no editor feeds this renderer.
     */
    @Implementation
    protected long native_renderFrame(int renderMode) {
        if (renderMode == 1 && width > 0 && height > 0) {
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            Arrays.fill(pixels.array(), (byte) 0xff);
            ReflectionHelpers.callStaticMethod(SurfaceRenderer.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(Object.class, rendererRef),
                    ReflectionHelpers.ClassParameter.from(int.class, 8),
                    ReflectionHelpers.ClassParameter.from(int.class, width),
                    ReflectionHelpers.ClassParameter.from(int.class, height),
                    ReflectionHelpers.ClassParameter.from(Object.class, pixels));
        }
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
