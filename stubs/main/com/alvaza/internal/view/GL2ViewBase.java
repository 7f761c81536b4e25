/*
 * Stand-in for the SDK's GL surface host (com.alvaza.internal.view.GL2ViewBase), a SurfaceView
 * that runs a render callback on its own EGL/GL thread. A JVM has no EGL, so here the GL thread
 * is a plain thread without a GL context: it turns the SurfaceHolder callbacks into the render
 * callback's surface created/changed/destroyed calls and calls onDrawFrame on request (render
 * state 1) or about every 16 ms (render state 0), as the device would. GL10 and EGLConfig are
 * passed as null.
 */
package com.alvaza.internal.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Turns SurfaceHolder callbacks, render requests and queued runnables into calls on a daemon
 * thread, which the shared lock and pending flags feed in a fixed order (runnables, then destroy,
 * create, resize and draw). Unlike the engine's view, that thread holds no GL context, so nothing
 * onDrawFrame does reaches the surface.
 */
public abstract class GL2ViewBase extends SurfaceView implements SurfaceHolder.Callback {

    public interface GLRenderCallback {
        boolean onDrawFrame(GL10 gl);

        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceDestroyed(GL10 gl);
    }

    private static final int RENDER_STATE_CONTINUOUSLY = 0;
    private static final long FRAME_INTERVAL_MS = 16;

    private final Object lock = new Object();
    private final ArrayList<Runnable> events = new ArrayList<>();
    private GLRenderCallback renderer;
    private Thread glThread;
    private boolean exiting;
    /**
     * The version is stored but nothing here reads it, and no context of that version is made.
     */
    private int glVersion = 2;
    private int renderState = RENDER_STATE_CONTINUOUSLY;
    private boolean renderRequested;
    private boolean hasSurface;
    private int surfaceWidth;
    private int surfaceHeight;
    private boolean createPending;
    private boolean changePending;
    private boolean destroyPending;
    private long lastFrameTime;

    public GL2ViewBase(Context context) {
        this(context, null);
    }

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        onSurfaceSetup(false, 0, 0);
    }

    /**
     * Called once from the constructor: the subclass sets the GL version and surface format and
     * hands over its renderer.
     */
    protected abstract void onSurfaceSetup(boolean translucent, int depth, int stencil);

    protected void setGLVersion(int version) {
        glVersion = version;
    }

    /**
     * A translucent surface gets a translucent pixel format. Depth and stencil sizes would pick
     * the EGL config; there is none here.
     */
    protected void setupSurface(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    /**
     * Starts the GL thread on the first call; a later call replaces the callback.
     */
    public void setRenderer(GLRenderCallback callback) {
        synchronized (lock) {
            renderer = callback;
            startThreadLocked();
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * 0 renders continuously, 1 only when requested.
     */
    public void setRenderState(int state) {
        synchronized (lock) {
            renderState = state;
            lock.notifyAll();
        }
    }

    public void runOnGlThread(Runnable r) {
        synchronized (lock) {
            events.add(r);
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            createPending = true;
            destroyPending = false;
            startThreadLocked();
            lock.notifyAll();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (lock) {
            surfaceWidth = width;
            surfaceHeight = height;
            changePending = true;
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /**
     * Returns once the GL thread has told the callback that the surface is gone, as the device
     * does.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = false;
            createPending = false;
            changePending = false;
            destroyPending = true;
            lock.notifyAll();
            while (destroyPending && glThread != null && glThread.isAlive()
                    && Thread.currentThread() != glThread) {
                try {
                    // Timed, so a GL thread that died meanwhile is noticed.
                    lock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        synchronized (lock) {
            if (renderer != null) {
                startThreadLocked();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        synchronized (lock) {
            exiting = true;
            lock.notifyAll();
        }
        super.onDetachedFromWindow();
    }

    private void startThreadLocked() {
        if (glThread == null || !glThread.isAlive()) {
            exiting = false;
            glThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    guardedRun();
                }
            }, "GL2ViewBase-GLThread");
            glThread.setDaemon(true);
            glThread.start();
        }
    }

    private void guardedRun() {
        while (true) {
            GLRenderCallback callback;
            Runnable event = null;
            boolean create = false, change = false, destroy = false, draw = false;
            int width = 0, height = 0;
            synchronized (lock) {
                while (true) {
                    if (exiting) {
                        destroyPending = false;
                        lock.notifyAll();
                        return;
                    }
                    callback = renderer;
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                        break;
                    }
                    if (callback != null) {
                        if (destroyPending) {
                            destroy = true;
                            break;
                        }
                        if (createPending) {
                            createPending = false;
                            create = true;
                            break;
                        }
                        if (hasSurface && changePending) {
                            changePending = false;
                            change = true;
                            width = surfaceWidth;
                            height = surfaceHeight;
                            break;
                        }
                        if (hasSurface && surfaceWidth > 0 && surfaceHeight > 0) {
                            if (renderRequested) {
                                renderRequested = false;
                                draw = true;
                                break;
                            }
                            if (renderState == RENDER_STATE_CONTINUOUSLY) {
                                long wait = lastFrameTime + FRAME_INTERVAL_MS - System.currentTimeMillis();
                                if (wait <= 0) {
                                    draw = true;
                                    break;
                                }
                                waitLocked(wait);
                                continue;
                            }
                        }
                    } else if (destroyPending) {
                        destroyPending = false;
                        lock.notifyAll();
                    }
                    waitLocked(0);
                }
            }

            if (event != null) {
                event.run();
            } else if (create) {
                callback.onSurfaceCreated(null, null);
            } else if (change) {
                callback.onSurfaceChanged(null, width, height);
            } else if (destroy) {
                try {
                    callback.onSurfaceDestroyed(null);
                } finally {
                    synchronized (lock) {
                        destroyPending = false;
                        lock.notifyAll();
                    }
                }
            } else if (draw) {
                lastFrameTime = System.currentTimeMillis();
                // The boolean that onDrawFrame returns is ignored here, so every draw counts as
                // done.
                callback.onDrawFrame(null);
            }
        }
    }

    private void waitLocked(long timeout) {
        try {
            lock.wait(timeout);
        } catch (InterruptedException e) {
            exiting = true;
        }
    }
}
