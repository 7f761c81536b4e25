/*
 * Connects the preview renderer, the recorder and the effects drawn over the camera frame. It owns
 * the camera SurfaceTexture, a beauty controller, an AE fragment layer and a list of registered
 * effect controllers. The blend, media and filter helpers create controllers, register them and
 * return EffectCtrl handles, and each change ends in requestRender sending message 4 to the
 * preview handler. drawFrame advances a recording clock from the first frame seen while recording,
 * onStopRecord and reset zero it, and release frees the registered controllers, the AE fragments
 * and the texture.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;

import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.modal.AEFragmentLayer;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.recorder.modal.EffectController;

import java.util.ArrayList;
import java.util.List;

/**
 * The preview's draw and effect hub: the camera texture, the beauty controller and the effects
 * drawn over the camera frame, all changed on the preview view's handler thread.
 */
public class RecorderPreviewUtil {
    private final Context context;
    private final Handler handler;
    private final Recorder recorder;
    private SurfaceRenderer renderer;
    private SurfaceTexture surfaceTexture;
    private int surfaceWidth;
    private int surfaceHeight;
    private double duration;
    private boolean simulateRecording;
    /**
     * -1 means the clock has not started yet. drawFrame sets it from the first frame that arrives
     * while recording.
     */
    private long recordStart = -1;
    private long recordTime;
    private final EffectController.BeautyEffectController beautyController;
    /**
     * Holds every controller registered through the helpers. release walks this list, and each
     * registration requests a draw.
     */
    private final List<EffectController> effects = new ArrayList<>();
    private final AEHelper aeHelper;
    private final BlendHelper blendHelper = new BlendHelper();
    private final MediaHelper mediaHelper = new MediaHelper();
    private final FilterHelper filterHelper = new FilterHelper();

    /**
     * @param recorder null in simulate-record mode
     * @param handler  the preview view's handler thread, which every effect change goes through
     */
    RecorderPreviewUtil(Context context, SurfaceRenderer renderer, Recorder recorder, Handler handler) {
        this.context = context;
        this.renderer = renderer;
        this.recorder = recorder;
        // set before any controller is made: they post to it from their constructors
        this.handler = handler;
        // The beauty controller is sized from the facade's video size at construction, and this
        // class never rebuilds it afterwards.
        beautyController = EffectController.BeautyEffectController.createBeautyEffect(getVideoWidth(), getVideoHeight(), this);
        // The AE layer is made in AEHelper's field initializer, which uses this object and the
        // video size, so the handler is already set at that point.
        aeHelper = new AEHelper();
    }

    static native void native_init();

    private static native int native_createTexture();

    private int getVideoWidth() {
        return RecorderFacade.getInstance().getConfig().getVideoWidth();
    }

    private int getVideoHeight() {
        return RecorderFacade.getInstance().getConfig().getVideoHeight();
    }

    void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The texture the camera previews into, made once on the GL thread; null when the engine
     * gives no texture.
     */
    SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            // The native texture id is accepted only when positive. Otherwise null is returned,
            // and the next call tries again.
            int tex = native_createTexture();
            if (tex > 0) {
                surfaceTexture = new SurfaceTexture(tex);
            }
        }
        return surfaceTexture;
    }

    /**
     * A camera frame arrived: the record clock moves on while recording.
     */
    void drawFrame() {
        if (isRecording()) {
            long now = SystemClock.uptimeMillis();
            // Example: frames at 1000 ms and 1040 ms uptime give a record time of 40 ms.
            if (recordStart < 0) {
                recordStart = now;
            }
            recordTime = now - recordStart;
        }
    }

    /**
     * Milliseconds recorded, 0 when idle.
     */
    long getRecordTime() {
        // Outside recording the stored time is ignored, so idle callers always read 0.
        return isRecording() ? recordTime : 0;
    }

    void setCameraRotation(int rotation, CameraMedia cameraMedia) {
        beautyController.setRotation(rotation);
        if (cameraMedia != null) {
            // Lets the camera media pick up the new rotation. A null camera media skips this step.
            cameraMedia.refreshParams();
        }
    }

    void setDuration(double duration) {
        this.duration = duration;
    }

    void setSimulateRecording(boolean simulate) {
        simulateRecording = simulate;
    }

    boolean isRecording() {
        // Simulated recording counts as recording even when there is no recorder.
        return simulateRecording || (recorder != null && recorder.isStarted());
    }

    void onStopRecord(boolean requested) {
        // Zeroing the clock makes the next recording count from its own first frame. The AE layer
        // is also told that recording has stopped.
        recordStart = -1;
        recordTime = 0;
        aeHelper.layer.onStateChanged(false, false);
    }

    void reset() {
        recordStart = -1;
        recordTime = 0;
        aeHelper.layer.reset();
    }

    void flush() {
        requestRender();
    }

    void release() {
        // Iterates over a copy, so removals from effects during a release, such as through
        // unregister, cannot break the loop.
        for (EffectController effect : new ArrayList<>(effects)) {
            effect.release();
        }
        effects.clear();
        aeHelper.layer.clearFragments();
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    public EffectController.BeautyEffectController getBeautyController() {
        return beautyController;
    }

    AEHelper getAEFragmentHelper() {
        return aeHelper;
    }

    BlendHelper getBlendEffectHelper() {
        return blendHelper;
    }

    MediaHelper getMediaObjectHelper() {
        return mediaHelper;
    }

    FilterHelper getFilterEffectHelper() {
        return filterHelper;
    }

    /**
     * Asks the preview view's thread for a draw (its message 4).
     */
    public void requestRender() {
        // Only queues the request; the draw itself happens on the handler's thread.
        handler.sendEmptyMessage(4);
    }

    /**
     * The beauty level sets the strength of the beauty controller's filter.
     */
    public void setEffectStrength(EffectController controller) {
        // Only the beauty controller turns its strength into a filter strength here. Any other
        // controller just gets a redraw.
        if (controller instanceof EffectController.BeautyEffectController) {
            ((EffectController.BeautyEffectController) controller).setFilterStrength(controller.getStrength());
        }
        requestRender();
    }

    public Handler getHandler() {
        return handler;
    }

    public void unregister(EffectController controller) {
        effects.remove(controller);
    }

    private EffectController register(EffectController controller) {
        // Adds the controller and requests a draw at once, then returns the same controller for
        // wrapping in a handle.
        effects.add(controller);
        requestRender();
        return controller;
    }

    /**
     * Handle of one effect over the preview.
     */
    private static class EffectCtrl implements RecorderBlendEffectCtrl, RecorderMediaObjectCtrl, RecorderFilterEffectCtrl {
        /**
         * One handle type serves blend, media and filter controllers alike, and it holds only the
         * controller.
         */
        final EffectController controller;

        EffectCtrl(EffectController controller) {
            this.controller = controller;
        }
    }

    class AEHelper {
        /**
         * Created once per preview and sized from the video size at that moment.
         */
        private final AEFragmentLayer layer = EffectController.createLayer(getVideoWidth(), getVideoHeight(), RecorderPreviewUtil.this);

        RecorderAEFragmentCtrl start(Context context, AEFragmentInfo info, RecorderAEFragmentCtrl.Parameters parameters) {
            return layer.createFragment(context, info, parameters);
        }

        boolean apply(AEFragmentInfo info) {
            // Same as start, but it uses the outer context and no parameters, and reports only
            // whether a fragment was made.
            return layer.createFragment(context, info, null) != null;
        }

        boolean finish() {
            return layer.clearFragments();
        }
    }

    class BlendHelper {
        private final List<EffectController> blends = new ArrayList<>();

        RecorderBlendEffectCtrl start(BlendEffectObject object) {
            if (object == null) {
                return null;
            }
            int mode;
            if (object.getEffectObjectType() == BlendEffectObject.EffectObjectType.MASK) {
                // Same mode choice as MVTemplate.load: 5 for a top/bottom mask, 4 for any other
                // mask, 8 for chroma and 2 otherwise.
                mode = object.getMaskClipType() == BlendEffectObject.EffectMaskClipType.MASK_CLIP_TB ? 5 : 4;
            } else if (object.getEffectObjectType() == BlendEffectObject.EffectObjectType.CHROMA) {
                mode = 8;
            } else {
                mode = 2;
            }
            // The chroma colour is passed whatever the mode, and only the video width is given for
            // the size.
            EffectController blend = EffectController.createBlend(getVideoWidth(), mode, object.getChromaColor(), RecorderPreviewUtil.this);
            blend.getVisualModel().setSource(object.getMediaPath(), 0, 0, null);
            // Also kept in blends, so clear releases exactly the blends made here and not other
            // effects.
            blends.add(blend);
            return new EffectCtrl(register(blend));
        }

        boolean apply(BlendEffectObject object) {
            return start(object) != null;
        }

        boolean clear() {
            // Releases every blend made since the last clear, and always reports true.
            for (EffectController blend : blends) {
                blend.release();
            }
            blends.clear();
            requestRender();
            return true;
        }
    }

    class MediaHelper {
        RecorderMediaObjectCtrl start(MediaObject mediaObject, boolean cameraFrame) {
            if (mediaObject == null) {
                return null;
            }
            EffectController image = EffectController.createImage(getVideoWidth(), getVideoHeight(), RecorderPreviewUtil.this);
            image.getVisualModel().setSource(mediaObject.getMediaPath(), 0, 0, null);
            // over the camera frame, or in its place
            image.setFlagEnabled(!cameraFrame);
            return new EffectCtrl(register(image));
        }

        boolean apply(MediaObject mediaObject) {
            // apply always places the image with cameraFrame false.
            return start(mediaObject, false) != null;
        }

        boolean commit() {
            requestRender();
            return true;
        }
    }

    class FilterHelper {
        RecorderFilterEffectCtrl start(EffectInfo info, int type) {
            if (info == null) {
                return null;
            }
            final EffectController filter = EffectController.createImage(getVideoWidth(), getVideoHeight(), RecorderPreviewUtil.this);
            // Without a config of its own, one is built from the filter id alone.
            final VisualFilterConfig config = info.getFilterConfig() != null ? info.getFilterConfig() : new VisualFilterConfig(info.getFilterId());
            // The model update is posted to the preview handler so that it runs on that thread.
            // register below runs at once on the caller's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    filter.getVisualModel().setEffect(config.getId(), config.build(), true);
                    filter.getVisualModel().finishUpdate();
                }
            });
            return new EffectCtrl(register(filter));
        }

        boolean apply(EffectInfo info) {
            // apply always passes type 0.
            return start(info, 0) != null;
        }

        boolean commit() {
            // commit only requests a draw and always reports true.
            requestRender();
            return true;
        }
    }
}
