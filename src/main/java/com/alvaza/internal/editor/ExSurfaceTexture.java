/*
 * Wraps a SurfaceTexture on a given GL texture so native code can pull decoded frames from it.
 * Native code calls postEventFromNative with a weak reference, and the event code picks the
 * action: wait for a frame, create or release the Surface, release everything, resize the buffer,
 * or return the SurfaceTexture. onFrameAvailable runs on the ListenerThread handler from Lollipop
 * on. It sets a flag under the shared lock and wakes waitForFrame, which then latches the frame
 * with updateTexImage and pushes the transform matrix to native code.
 */
package com.alvaza.internal.editor;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.alvaza.internal.editor.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;

final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener, FrameSource {
    private final Object lock = new Object();
    private SurfaceTexture surfaceTexture;
    private int textureId;
    private float[] transformMatrix;
    private long m_lNativeContext;
    private boolean frameAvailable;
    private SurfaceTexture.OnFrameAvailableListener frameListener;
    private int width;
    private int height;
    private Surface surface;

    public ExSurfaceTexture(int texName) {

        // native_setup gets only a weak reference, so later native events get null back once this
        // object has been collected, instead of keeping it alive.
        initNativeContext();
        transformMatrix = new float[16];
        // The ones are only a placeholder until the first latched frame overwrites the matrix
        // through getTransformMatrix.
        Arrays.fill(transformMatrix, 1f);

        textureId = texName;

        surfaceTexture = new SurfaceTexture(texName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceTexture.setOnFrameAvailableListener(this, ListenerThread.getInstance().getHandler());
        } else {
            surfaceTexture.setOnFrameAvailableListener(this);
        }
    }

    static native void native_init();


    // Called from native code.
    private static Object postEventFromNative(Object weakThiz, int what, int arg1, int arg2, Object object) {
        ExSurfaceTexture surfaceTexture = ((WeakReference<ExSurfaceTexture>) weakThiz).get();

        if (null == surfaceTexture) {
            return null;
        }
        if (what == 1) {
            // The result is Boolean true when a frame was latched and null otherwise, so native
            // code sees null for a timeout or an interruption.
            return surfaceTexture.waitForFrame(arg1) ? true : null;

        } else if (what == 2) {
            return surfaceTexture.getSurface();

        } else if (what == 3) {
            if (null != surfaceTexture.surface) {
                surfaceTexture.surface.release();
                surfaceTexture.surface = null;
            }

        } else if (what == 4) {
            surfaceTexture.release();

        } else if (what == 5 && arg1 > 0 && arg2 > 0) {
            surfaceTexture.setBufferSize(arg1, arg2);
        } else if (what == 6) {
            return surfaceTexture.getSurfaceTexture();
        }
        return null;
    }

    private void setBufferSize(int newWidth, int newHeight) {
        // Width and height start at 0 and cache the last size set. For example, two 1280x720
        // requests call setDefaultBufferSize only once.
        if (width != newWidth || height != newHeight) {
            surfaceTexture.setDefaultBufferSize(newWidth, newHeight);
            width = newWidth;
            height = newHeight;

        }
    }

    private native void native_finalize();

    private native void native_release();

    private native void native_setup(Object weakThiz);

    private native void native_setTransformMatrix(float[] matrix);

    /**
     * Consumes at most one pending frame and returns true if it did. With a timeout of 0 or less
     * it checks the flag once without waiting. A wakeup that finds no frame, whether from a
     * timeout or a spurious wakeup, returns false rather than waiting again.
     */
    private boolean waitForFrame(int timeout) {
        synchronized (lock) {
            while (true) {
                if (frameAvailable) {
                    frameAvailable = false;
                    try {
                        surfaceTexture.updateTexImage();
                        surfaceTexture.getTransformMatrix(transformMatrix);
                        native_setTransformMatrix(transformMatrix);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    return true;
                } else {
                    try {
                        // Wait for onFrameAvailable() to signal us. The timeout avoids stalling if no frame arrives.
                        if (timeout > 0) {
                            lock.wait(timeout);
                        }

                        if (frameAvailable) {
                            continue;
                        }
                    } catch (InterruptedException ex) {
                        Logger.error("ExSurfaceTexture(EditorRenderer)", "updateTexImage called," + ex.toString());
                        return false;
                    }
                }
                break;
            }
        }
        return false;
    }


    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.detachFromGLContext();
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }

        // native_release is called only while the native context field is nonzero.
        if (m_lNativeContext != 0) {
            native_release();
        }

        transformMatrix = null;

        frameListener = null;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            if (null != frameListener) {
                frameListener.onFrameAvailable(surfaceTexture);
            }

            // A second frame that arrives before the first is latched just sets the flag again, so
            // one updateTexImage call consumes both signals.
            if (frameAvailable) {
                Logger.warn("ExSurfaceTexture(EditorRenderer)", " frame could be dropped");
            }
            frameAvailable = true;
            lock.notifyAll();
        }
    }

    private void initNativeContext() {
        native_setup(new WeakReference<ExSurfaceTexture>(this));

    }

    protected Surface getSurface() {
        // The Surface is made lazily and cached. Event 3 releases it and clears the field, so the
        // next event 2 creates a fresh one.
        if (null == surface) {
            surface = new Surface(surfaceTexture);
        }
        return surface;
    }

}
