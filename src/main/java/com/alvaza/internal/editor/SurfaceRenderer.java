/*
 * Drives a native video-editor renderer from the GL view's render callbacks through a small state
 * machine. onSurfaceCreated moves it to waiting-surface, where the next frame configures native
 * with a zero size and the clear colour and moves on to waiting-configure. Once a view size and a
 * positive scale are known, the next frame fits the viewport, configures native with the scaled
 * size and switches the view to continuous rendering. Native code calls postEventFromNative to
 * create surface textures, deliver frame bitmaps and request redraws, resets, reconfiguration or
 * custom handling. GL errors go through RenderHandler to the message listener on a looper thread,
 * and the viewport object doubles as the lock guarding state changes.
 */
package com.alvaza.internal.editor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.internal.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/***
 * GL2View的渲染回调实现,由GL2View回调onXXXX。
 * 
 * 所有的渲染工作在GL线程中进行。
 * 
 */
public final class SurfaceRenderer implements GL2ViewBase.GLRenderCallback {

    /*** 消息回调接口实现处理 */
    public interface CustomMessageHandler {
        /**
         * The returned long is boxed and handed back to native as the result of a
         * MESSAGE_TYPE_CUSTOM event; it is only called when a handler is set.
         */
        long handle(SurfaceRenderer renderer, int msg, int arg1, Object data);
    }

    /** 消息回调接口 */
    public interface MessageListener {
        /**
         * Only GL errors reach this, on the handler's looper: msg and arg1 carry native's arg1 and
         * arg2, and data is always null.
         */
        void onMessage(SurfaceRenderer renderer, int msg, int arg1, Object data);
    }

    /**
     * 渲染时的一些事件
     */
    public interface FrameListener {
        void onSurfaceLost(SurfaceRenderer renderer);

        /**
         * Receives the size after it was scaled down to maxSize, just before the native call for
         * the view configuration.
         */
        void onConfiguring(SurfaceRenderer renderer, int width, int height);

        void onConfigured(SurfaceRenderer renderer);

        /**
         * length is whatever native_renderFrame returned, including negative values for frames
         * that were not drawn.
         */
        void onFrameRendered(SurfaceRenderer renderer, long length);

        /**
         * -1 skips the frame; 1 selects native render mode 1; any other value selects mode 0.
         */
        int getRenderMode(SurfaceRenderer renderer);

    }

    public interface BitmapListener {
        /**
         * The bitmap is a new ARGB_8888 copy of the native buffer, delivered on the thread that
         * native used to post the event.
         */
        void onBitmap(SurfaceRenderer renderer, Bitmap bmp);
    }

    /**
     * Holds the renderer weakly so queued messages do not keep it alive; GL error messages are the
     * only ones it acts on.
     */
    private static class RenderHandler extends Handler {
        /*** weak ref to the renderer to avoid a leak. */
        private WeakReference<SurfaceRenderer> rendererRef;

        public RenderHandler(SurfaceRenderer r, Looper looper) {
            super(looper);
            rendererRef = new WeakReference<SurfaceRenderer>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            if (rendererRef == null || rendererRef.get() == null) {
                Logger.warn("AlvaZa(EditorRenderer)", "Renderer went away with unhandled events");
                return;
            }
            SurfaceRenderer r = rendererRef.get();
            if (r != null) {
                // Any other message type is silently ignored.
                if (msg.what == MESSAGE_TYPE_GL_ERROR_OCCURED && r.messageListener != null) {
                    r.messageListener.onMessage(r, msg.arg1, msg.arg2, null);
                }
            }

        }
    }

    private GL2ViewBase glView;
    private RenderHandler handler;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Besides holding the fitted viewport, this object is the monitor that serialises state
     * changes between the GL thread, native events and the public setters.
     */
    private final Rect viewport = new Rect();
    /**
     * Zero means unset; the waiting-configure state does not advance until this is positive.
     */
    private float scale = 0;

    /**
     * Holds one of the STATE_ constants; code compares them with > and <, so their numeric order
     * matters.
     */
    private int state = STATE_INITIALIZING;
    // 由native代码按字段名访问
    @SuppressWarnings("unused")
    private long m_lNativeContext;
    /**
     * Created on native request and released in onSurfaceDestroyed; null when no texture exists.
     */
    private ArrayList<ExSurfaceTexture> textures;
    private CustomMessageHandler customHandler;
    private FrameListener frameListener;
    private MessageListener messageListener;
    private BitmapListener bitmapListener;
    /**
     * When set, the next configuration pass also calls native with mode 2, then clears the flag.
     */
    private boolean pendingSurfaceRecreate;
    private int maxSize;
    // 播放进度 0..1
    private float progress;
    
    /**
     * 1 and 2 pick the two fitRect argument orders; any other value fills the whole view.
     */
    private int scaleMode = 1;
    // 编辑时的背景颜色
    private int backgroundColor = Color.BLACK;

    /****
     * 创建渲染器的构造函数。
     * 
     * @param view {@link GL2ViewBase}
     * 
     * @throws NullPointerException
     *             if the GLSurfaceView is null.
     */
    public SurfaceRenderer(GL2ViewBase view) {
        if (view == null) {
            throw new NullPointerException("GL2View is null");
        }
        // Native state must already be set up by EnhanceVideoEditor, since setupHandler calls
        // native_setup right after.
        if (!EnhanceVideoEditor.isInitialized()) {
            throw new IllegalStateException("AlvaZa not initialized!");
        }
        glView = view;
        setupHandler();
        // Passing 0 leaves the display-based default cap in place.
        setMaxSize(0);
    }

    private void requestRedraw() {
        glView.requestRender();
    }

    /**
     * 渲染器的状态
     */
    private static final int STATE_INITIALIZING = 0;
    private static final int STATE_WAITING_SURFACE = 1;
    private static final int STATE_WAITING_CONFIGURE = 2;
    private static final int STATE_WAITING_VIEW = 3;
    private static final int STATE_RECONFIGURE = 4;
    private static final int STATE_RENDERING = 5;

    /** native回调的消息类型 */
    private static final int MESSAGE_TYPE_NATIVE_REQUEST_RENDER = 1;
    private static final int MESSAGE_TYPE_SURFACE_TEXTURE_NEW = 2;
    private static final int MESSAGE_TYPE_EXTERNAL_REQUEST_RENDER = 3;
    private static final int MESSAGE_TYPE_RESET_REQUEST = 4;
    private static final int MESSAGE_TYPE_CONFIGURE_NEEDED = 5;
    private static final int MESSAGE_TYPE_GL_ERROR_OCCURED = 6;
    private static final int MESSAGE_TYPE_CUSTOM = 7;
    private static final int MESSAGE_TYPE_BITMAP = 8;

    /** GL2View的渲染状态参数 */
    private static final int MANAGED_RENDER_MODE_CONTINUOUSLY = 0;
    private static final int MANAGED_RENDER_MODE_WHEN_DIRTY = 1;

    /**
     * 设置渲染器的最大预览尺寸
     */
    public SurfaceRenderer setMaxSize(int maxSize) {
        // Base cap is 960 on displays wider than 720 pixels with Lollipop or later, otherwise 720.
        // The argument can only raise it, and the result never exceeds the display's longer side.
        // Example: a 1080x1920 display with argument 0 gives min(1920, 960) = 960; argument 2000
        // gives min(1920, 2000) = 1920.
        if (Resources.getSystem().getDisplayMetrics().widthPixels > 720)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                this.maxSize = 960;
            else
                this.maxSize = 720;
        else
            this.maxSize = 720;
        this.maxSize = Math.min(Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels), Math.max(maxSize, this.maxSize));
        return this;
    }

    /**
     * 设置播放进度
     */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Rendering stops until the next surface is created. The textures are dropped on the GL
     * thread in onSurfaceDestroyed, which follows.
     */
    public void detach() {
        // Taken under the lock so an onDrawFrame in progress finishes its switch before the state
        // drops to initializing.
        synchronized (viewport) {
            state = STATE_INITIALIZING;
        }
    }

    /**
     * 设置消息回调监听
     */
    public SurfaceRenderer setMessageListener(MessageListener l) {
        messageListener = l;
        return this;
    }

    public void resetViewSize() {
        // -1 differs from any real size, so the next onSurfaceChanged sees a change and calls
        // requestRender even when the size is the same as before.
        viewWidth = -1;
        viewHeight = -1;
    }

    /***
     * <p>Remember that this call will have not have any effect until the GL2View is visible again.
     * To make sure the View is visible, add the View to a new layout, for example in the onResume lifecycle method.</p>
     * 
     * @param scale
     *            view resize scale.
     * 
     * @see #setScaleMode(int)
     */ 
    public void setScale(float scale) {
        synchronized (viewport) {
            // Only an actual change resets the state, so the viewport is recomputed on the next
            // frame.
            if (this.scale != scale) {
                this.scale = scale;
                requestRender();
            }
        }
    }

    public void setCustomHandler(CustomMessageHandler c) {
        customHandler = c;
    }

    /**
     * 设置监听渲染帧数
     */
    public void setFrameListener(FrameListener l) {
        frameListener = l;
    }

    /**
     * 设置监听截帧的位图数据
     */
    public void setBitmapListener(BitmapListener l) {
        bitmapListener = l;
    }

    /**
     * Scales the size down so its longer side fits maxSize, keeps both sides even, and passes the
     * result to native. State 3 passes a setting and its value (3 and the clear colour) instead,
     * unscaled. Only state 1 fires the onConfiguring/onConfigured callbacks around the native call.
     */
    private void configure(int state, int width, int height) {
        // Mode 3 carries a setting id and its value rather than a size, so it is never scaled.
        // Landscape example with maxSize 960: 1920x1080 gives height (int)(960*1080/1920) = 540,
        // and (540+1)&~1 = 540, so the result is 960x540. The +1 then &~1 rounds odd values up to
        // the next even one, for example 541 to 542.
        if (state != 3 && width > 0 && height > 0 ) {
            int max = Math.max(width, height);
            if (max > maxSize) {
                boolean isOne=(float)width/(float)height==1;
                if(isOne){
                    // Square example with maxSize 960: one = (int)(960/1.777) = 540 stays 540
                    // after evening, sqrt(960*540) = 720, and (720+1)&~1 = 720, so the size
                    // becomes 720x720.
                    int one = (int) (maxSize / (16 / 9f));//1:1则取16:9的size作为正方形的边长
                    one = ((one + 1) & ~1);
                    double dimension = Math.pow(maxSize * one, 0.5);//16:9长和宽的积,再开方求出最终边长
                    int square = ((1 + ((int) dimension)) & ~1);//这边取了偶数化
                    width=height=square;
                }else {
                    if (width >= height) {
                        height = ((int) (maxSize * height / (width * 1f)) + 1) & ~1;
                        width = maxSize;
                    }else {
                        width = ((int) (maxSize * width / (height * 1f)) + 1) & ~1;
                        height = maxSize;
                    }
                }
            }
        }
        // Only the view configuration (mode 1) notifies the frame listener; modes 0, 2 and 3 call
        // native silently.
        if (state == 1 && frameListener != null) {
            frameListener.onConfiguring(this, width, height);
        }
        native_initRenderer(state, width, height);

        if (state == 1 && frameListener != null) {
            frameListener.onConfigured(this);
        }
    }

    private void releaseTextures() {
        // Each texture is released before the list is dropped; the null makes the next
        // createTexture start a new list.
        if (textures != null) {
            for (ExSurfaceTexture t : textures) {
                t.release();
            }
            textures.clear();
            textures = null;
        }
    }

    /**
     * Called from native with a slot number; the new texture is returned to native as its
     * FrameSource.
     */
    private FrameSource createTexture(int slot) {
        ExSurfaceTexture tex = new ExSurfaceTexture(slot);
        if (textures == null)
            textures = new ArrayList<ExSurfaceTexture>();
        textures.add(tex);
        return tex;
    }

    private void requestRender() {
        // States 3, 4 and 5 fall back to waiting-configure so the next frame rebuilds the
        // viewport; states 0 to 2 are left alone. Leaving state 3 would lose its pending recreate,
        // so the flag keeps it for the next configuration pass.
        if (state > STATE_WAITING_CONFIGURE) {
            if (state == STATE_WAITING_VIEW) {
                // we were already rendering but postponed a surface recreate
                // until our View was visible
                pendingSurfaceRecreate = true;
            }
            state = STATE_WAITING_CONFIGURE;
        }
        if (glView == null) {
            throw new IllegalStateException("GL2View is null.");
        } else {
            // Switches to on-demand drawing until the next configuration pass turns continuous
            // rendering back on.
            glView.setRenderState(MANAGED_RENDER_MODE_WHEN_DIRTY);
        }
    }

    protected static void loadNativeLibraries() {

        // 加载Canvas的Native.
        Canvas.nativeInit();
        // Initialises the static native hooks of Canvas, this class and ExSurfaceTexture, in that
        // order.
        native_init();

        ExSurfaceTexture.native_init();
    }

    private void setupHandler() {
        // Prefers the calling thread's looper and falls back to the main looper, so GL error
        // callbacks run on one of those threads.
        Looper myLooper = Looper.myLooper();
        final Looper looper;
        if (myLooper != null) {
            looper = myLooper;
            handler = new RenderHandler(this, looper);
        } else {
            myLooper = Looper.getMainLooper();
            if (myLooper != null) {
                looper = myLooper;
                handler = new RenderHandler(this, looper);
            } else {
                handler = null;
            }
        }
        // Native keeps this weak reference and passes it back as the first argument of
        // postEventFromNative.
        native_setup(new WeakReference<SurfaceRenderer>(this));
    }

    /**
     * Called by native code.
     */
    @SuppressWarnings("unused")
    private static Object postEventFromNative(Object weakRef, int what, int arg1,
            int arg2, Object obj) {
        WeakReference<SurfaceRenderer> rendererRef = (WeakReference<SurfaceRenderer>) weakRef;
        SurfaceRenderer r = rendererRef.get();

        if (r == null) {
            return null;
        }
        // Texture and bitmap events are handled before the native context check, so they are
        // served even when m_lNativeContext is zero.
        if (what == MESSAGE_TYPE_SURFACE_TEXTURE_NEW) {
            return r.createTexture(arg1);
        } else if (what == MESSAGE_TYPE_BITMAP) {
            if (r.bitmapListener != null && obj instanceof ByteBuffer) {
                Bitmap bmp = null;
                ByteBuffer b = (ByteBuffer) obj;
                // Rewinding makes the copy start at the first pixel; the bitmap is arg1 pixels
                // wide and arg2 high.
                b.rewind();
                bmp = Bitmap.createBitmap(arg1, arg2, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(b);
                r.bitmapListener.onBitmap(r, bmp);
            }
        } else if (r.m_lNativeContext == 0) {
            Logger.warn("AlvaZa(EditorRenderer)", "Surface renderer went away with unhandled events");
            return null;
        } else {
            switch (what) {
                case MESSAGE_TYPE_NATIVE_REQUEST_RENDER:
                    // Redraw requests outside the rendering state are ignored; the state machine
                    // will request its own frames.
                    if (r.state == STATE_RENDERING) {
                        r.requestRedraw();
                    }
                    break;
                case MESSAGE_TYPE_CONFIGURE_NEEDED:
                    // Runs on the GL thread, where every other configure call also happens.
                    r.glView.runOnGlThread(new Runnable() {
                        public void run() {
                            r.configure(3, arg1, arg2);
                        }
                    });
                    break;
                case MESSAGE_TYPE_GL_ERROR_OCCURED:
                    // The handler is null after release, in which case GL errors are dropped
                    // instead of forwarded.
                    if (r.handler != null) {
                        Message msg = r.handler.obtainMessage(MESSAGE_TYPE_GL_ERROR_OCCURED, arg1, arg2);
                        msg.sendToTarget();
                    }
                    break;
                case MESSAGE_TYPE_EXTERNAL_REQUEST_RENDER:
                    synchronized (r.viewport) {
                        // From states 4 and 5 the state drops to 3, so the next frame recreates
                        // the surface through configure mode 2. Earlier states only set the flag,
                        // so the recreate happens at their next configuration pass.
                        if (r.state > STATE_WAITING_VIEW) {
                            // drain prepared or higher, mark that we need to
                            // recreate the surface because the view was gone
                            // earlier, the rendering can continue but we cannot
                            // reinitialize the surface.
                            r.state = STATE_WAITING_VIEW;
                            r.glView.setRenderState(MANAGED_RENDER_MODE_WHEN_DIRTY);
                        } else {
                            // other state has not been initialized, can call
                            // setRenderState here.
                            r.pendingSurfaceRecreate = true;
                        }
                    }
                    break;
                case MESSAGE_TYPE_RESET_REQUEST:
                    synchronized (r.viewport) {
                        // Only the rendering state drops to reconfigure, making the next frame
                        // call native_reset; on-demand drawing is requested in every case.
                        if (r.state > STATE_RECONFIGURE) {
                            r.state = STATE_RECONFIGURE;
                        }
                        r.glView.setRenderState(MANAGED_RENDER_MODE_WHEN_DIRTY);
                    }
                    break;
                case MESSAGE_TYPE_CUSTOM:
                    if (r.customHandler != null) {
                        // The long result is boxed into a Long as the value returned to native.
                        return r.customHandler.handle(r, arg1, arg2, obj);
                    }
                    break;
                default:
                    Logger.error("AlvaZa(EditorRenderer)", "Unknown message type " + what);
                    break;
            }
        }
        return null;
    }

    private native void native_finalize();

    private native void native_initRenderer(int state, int width, int height);

    private native long native_renderFrame(int renderMode);

    private native void native_reset();

    private native void native_viewDestroyed();

    private native static void native_init();

    private native void native_release();

    private native void native_setup(Object obj);

    // ----------------------------------------

    @Override
    public boolean onDrawFrame(GL10 gl) {
        boolean drawn = false;
        // The lock is held for the whole frame, so setters and native state events wait until the
        // frame finishes.
        synchronized (viewport) {
            switch (state) {
                case STATE_INITIALIZING:
                    break;
                case STATE_WAITING_SURFACE:
                    // The state advances first; both configure calls below run while the new state
                    // is already visible.
                    state = STATE_WAITING_CONFIGURE;
                    // A zero size skips scaling and sends mode 0 to native without listener
                    // callbacks.
                    configure(0, 0, 0);
                    // 用设置的背景颜色重绘背景
                    configure(3, 3, backgroundColor);
                    break;
                case STATE_WAITING_CONFIGURE:
                    if (viewWidth == 0 || viewHeight == 0) {
                        break;
                    }
                    // With no positive scale the state stays at waiting-configure and nothing is
                    // drawn.
                    if (scale > 0) {
                        switch (scaleMode) {
                            case 2:
                                // Mode 2 passes the scale first and mode 1 passes the view size
                                // first; fitRect writes the result into viewport.
                                MediaObject2.fitRect(scale, viewWidth, viewHeight, viewport);
                                break;
                            case 1:
                                MediaObject2.fitRect(viewWidth, viewHeight, scale, viewport);
                                break;
                            default:
                                // full screen
                                viewport.set(0, 0, viewWidth, viewHeight);
                                break;
                        }
                        GLES20.glViewport(viewport.left, viewport.top,
                                viewport.width(), viewport.height());
                        // The viewport size, not the view size, is what gets capped to maxSize and
                        // reported to onConfiguring.
                        configure(1, viewport.width(),
                                viewport.height());
                    } else {
                        break;
                    }
                    // Runs after the view configuration so the recreate uses the freshly fitted
                    // viewport.
                    if (pendingSurfaceRecreate) {
                        configure(2, viewport.width(),
                                viewport.height());
                        pendingSurfaceRecreate = false;
                    }
                    state = STATE_RENDERING;
                    glView.setRenderState(
                            MANAGED_RENDER_MODE_CONTINUOUSLY);
                    break;
                case STATE_WAITING_VIEW:
                    // Reuses the viewport from the previous configuration, since the view size has
                    // not been re-read here.
                    configure(2, viewport.width(), viewport.height());
                    pendingSurfaceRecreate = false;
                    state = STATE_RENDERING;
                    glView.setRenderState(MANAGED_RENDER_MODE_CONTINUOUSLY);
                    break;
                case STATE_RECONFIGURE:
                    // One frame is spent on the reset; drawing resumes on the next frame.
                    native_reset();
                    state = STATE_RENDERING;
                    break;
                case STATE_RENDERING:
                    // The viewport is reapplied every frame so its value holds on the GL context.
                    GLES20.glViewport(viewport.left, viewport.top,
                            viewport.width(), viewport.height());
                    glView.setRenderState(
                            MANAGED_RENDER_MODE_CONTINUOUSLY);
                    int mode = 0;
                    if (frameListener != null) {
                        mode = frameListener.getRenderMode(this);
                        // The frame is skipped and onDrawFrame returns false.
                        if (mode == -1) {
                            break;
                        }
                    }
                    // -1 cannot reach here, so this maps 1 to 1 and every other mode to 0; for
                    // example a mode of 2 renders with 0.
                    long rtime = native_renderFrame(mode == -1 ? 0 : mode == 1 ? 1 : 0);
                    // A negative native result counts as not drawn, but the listener is still told
                    // about it.
                    drawn = rtime >= 0;
                    if (frameListener != null) {
                        frameListener.onFrameRendered(this, rtime);
                    }
                    break;
            }
        }
        return drawn;
    }

    @Override
    public void onSurfaceCreated(GL10 g, EGLConfig config) {
        // Not taken under the lock. The -1 sizes make the following onSurfaceChanged always count
        // as a change.
        state = STATE_WAITING_SURFACE;
        glView.setRenderState(MANAGED_RENDER_MODE_WHEN_DIRTY);
        viewWidth = -1;
        viewHeight = -1;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        // An unchanged size is ignored, so requestRender does not reset a running renderer.
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            requestRender();
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 g) {
        // Textures go first, then native is told the view is gone, and only then is the listener
        // notified.
        releaseTextures();
        native_viewDestroyed();
        if (frameListener != null) {
            frameListener.onSurfaceLost(this);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The native side is finalised only while a native context exists; pending messages
            // are dropped with the handler.
            if (m_lNativeContext != 0) {
                native_finalize();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            glView = null;
            messageListener = null;
        } finally {
            super.finalize();
        }
    }

    /**
     * Set the scale mode for this renderer.
     * 
     * The scale mode determines how the viewport is calculated from the
     * view size and the scale.
     * 
     * @param scaleMode
     *            1 or 2; any other value uses the whole view.
     */
    public void setScaleMode(final int scaleMode) {
        // As with setScale, only a real change resets the state for a new viewport.
        synchronized (viewport) {
            if (this.scaleMode != scaleMode) {
                this.scaleMode = scaleMode;
                requestRender();
            }
        }
    }

    /**
     * Release any created resources, make sure the producer has been released first or unexpected behaviuor may occur.
     * 
     */
    public void release() {
        // After this the handler is null, so later GL error events are no longer forwarded.
        if (m_lNativeContext != 0) {
            native_release();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
    
    /**
     * 设置渲染的背景颜色
     * 
     * @param color
     *            the color
     */
    public void setClearColor(int color) {
        // Kept so the next surface setup reapplies it through configure mode 3.
        backgroundColor = color;
        // Also applied now on the GL thread, since configure talks to native there.
        glView.runOnGlThread(new Runnable() {
            public void run() {
                configure(3, 3, backgroundColor);
            }
        });
    }
}
