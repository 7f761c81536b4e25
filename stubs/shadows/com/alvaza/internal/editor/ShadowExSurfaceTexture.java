/*
 * Stand-in: the native engine's side of ExSurfaceTexture. It holds a non-zero native context;
 * the transform matrix it is handed has no frame to apply to here.
 */
package com.alvaza.internal.editor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(ExSurfaceTexture.class)
public class ShadowExSurfaceTexture {
    private static final AtomicLong contexts = new AtomicLong();

    @RealObject
    private ExSurfaceTexture realObject;

    @Implementation
    protected static void native_init() {
    }

    @Implementation
    protected void native_setup(Object weakThiz) {
        ReflectionHelpers.setField(realObject, "m_lNativeContext", contexts.incrementAndGet());
    }

    @Implementation
    protected void native_setTransformMatrix(float[] matrix) {
    }

    @Implementation
    protected void native_release() {
        ReflectionHelpers.setField(realObject, "m_lNativeContext", 0L);
    }

    @Implementation
    protected void native_finalize() {
        native_release();
    }
}
