/*
 * Shows a camera preview (or, in mode 3, a preview with no camera) through a SurfaceRenderer,
 * records it with a Recorder fed by an AudioRecordThread, applies effects through
 * RecorderPreviewUtil helpers and captures still pictures. Camera work runs on a private
 * HandlerThread driven by numbered messages: 1 reports the surface result, 2 opens the camera, 3
 * switches it, 4 draws a frame, 5 stops recording, 6 resets, 7 flushes and 8 closes the camera.
 * Surface configuration posts message 1, which sets surfaceReady and requests message 2 (or the
 * mode-3 draw loop); each camera preview frame then posts message 4. A recording asked for before
 * surface and camera are ready is kept in the pending fields and started later by openCamera or by
 * message 1. A picture request makes the renderer switch render mode and hand over a bitmap, which
 * is transformed and saved on a pool thread.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.alvaza.Music;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.base.lib.utils.ThreadPoolUtils;
import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.internal.view.GL2ViewBase;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.api.ICameraZoomHandler;
import com.alvaza.recorder.api.IRecorderTextureCallBackEx;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.api.ShotPictureCallBack;
import com.alvaza.recorder.camera.CameraParamUtil;
import com.alvaza.recorder.camera.ErrorReporter;
import com.alvaza.recorder.camera.FocusUtil;
import com.alvaza.recorder.modal.CameraMedia;
import com.alvaza.recorder.modal.EffectController;
import com.alvaza.recorder.modal.StateListener;
import com.alvaza.recorder.modal.VideoConfig2;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.build.NativeLibLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Implements the camera preview callback, the callback for its own worker handler and the audio
 * data listener, so camera frames, messages and audio buffers all come back into this class.
 */
class RecorderPreviewView extends GL2ViewBase implements Camera.PreviewCallback, Handler.Callback, AudioRecordThread.AudioDataListener {
    /**
     * Guards pendingPicture and its focus flags, which the renderer thread reads, picture requests
     * write on the caller's thread, and focus callbacks and delayed runnables set.
     */
    private final Object pictureLock = new Object();
    private SurfaceRenderer renderer;
    /**
     * While true, onPreviewFrame schedules no draw message; finishAEFragment sets it from its
     * cameraFrame argument, and the start methods for AE fragments, blend effects and media
     * objects clear it.
     */
    private boolean frameHold;
    /**
     * Runs handleMessage and every runnable posted to handler; the camera is opened there, so
     * preview callbacks arrive on this thread too. Set to null once release has joined it.
     */
    private HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Set only by a successful message 1 and cleared by onConfiguring, so it is false between a
     * reconfiguration and its result; recording, effects and requestFrame check it.
     */
    private boolean surfaceReady;
    /**
     * Set by switchCamera on the caller's thread and cleared by openCamera on the worker thread,
     * hence volatile; while it is true a second switch is refused.
     */
    private volatile boolean cameraSwitching;
    private Recorder recorder;
    private final RecorderPreviewUtil previewUtil;
    private AudioRecordThread audioRecorder;
    /**
     * The arguments of a startRecord call made while isRecordingDisabled was true; openCamera, or
     * message 1 in mode 3, replays them.
     */
    private boolean recordPending;
    private String pendingFile;
    private String pendingNote;
    private double pendingDuration;
    /**
     * Marks that the next successful openCamera must report notifyPrepared; set when the surface
     * becomes ready and cleared after that report or by onConfiguring.
     */
    private boolean authPending;
    private ICameraZoomHandler zoomHandler;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private boolean cameraOpened;
    private boolean torchOn;
    private int displayRotation;
    private int cameraIndex;
    private CameraMedia cameraMedia;
    private SurfaceTexture previewTexture;
    /**
     * Milliseconds onPreviewFrame waits before posting a draw; starting an AE fragment, blend
     * effect or media object sets 100, updateFrameDelay sets the facade's value, and each message
     * 4 resets it to 0 under this object's lock.
     */
    private int frameDelay;

    /**
     * The one outstanding picture request, cleared when its bitmap is taken. pictureInProgress
     * stays true until saveBitmap finishes, so a new request is refused meanwhile.
     */
    private PictureRequest pendingPicture;
    private boolean pictureInProgress;

    public RecorderPreviewView(Context context) {
        super(context);
        // The thread name carries this object's hash code so several views get distinct thread
        // names.
        handlerThread = new HandlerThread("RecorderPThread-" + hashCode());
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // In simulate-record mode no Recorder is created, so recorder stays null; many methods
        // below check for that.
        if (!getConfig().isEnableSimulateRecord()) {
            recorder = new Recorder(context, RecorderFacade.getInstance().getMode());
            // When the recorder reports that it stopped, the audio capture thread is stopped and
            // dropped too, so the next startAudio creates a fresh one.
            recorder.setStopCallback(new Recorder.StopCallback() {
                @Override
                public void onStopped(int code, String msg) {
                    if (audioRecorder != null) {
                        audioRecorder.stopRecording();
                        audioRecorder = null;
                    }
                }
            });
        }
        previewUtil = new RecorderPreviewUtil(getContext(), renderer, recorder, handler);
    }

    /**
     * Requires the native library to be loaded, then sets up a GL 3 surface, creates the renderer
     * and wires its callbacks; setRenderer at the end hands it to the base view only after every
     * listener is in place.
     */
    @Override
    protected void onSurfaceSetup(boolean content, int left, int top) {
        if (!NativeLibLoader.isLoaded()) {
            throw new IllegalStateException("RecorderCore not initialized!");
        }
        setGLVersion(3);
        setupSurface(content, left, top);
        renderer = new SurfaceRenderer(this);
        renderer.setScaleMode(2);
        renderer.setScale(getConfig().getAspectRatio());

        // Caps the renderer's output size before any frame is configured.
        updateMaxSize();

        renderer.setFrameListener(new SurfaceRenderer.FrameListener() {
            private int width, height;

            // A new size means a new texture, so readiness and the pending prepared report are
            // cleared and message 1 must arrive again before camera or recording work resumes.
            @Override
            public void onConfiguring(SurfaceRenderer renderer, int width, int height) {
                this.width = width;
                this.height = height;
                surfaceReady = false;
                authPending = false;
                previewUtil.setSurfaceSize(width, height);
                Log.d("RecorderCore(Preview)", String.format("onInitializing size:(%d,%d)", width, height));
            }

            @Override
            public void onConfigured(SurfaceRenderer renderer) {
                // The result, 1 for success or -6 when previewUtil has no SurfaceTexture, travels
                // to the worker thread as arg1 of message 1.
                previewTexture = previewUtil.getSurfaceTexture();
                int result = 1;
                if (previewTexture == null) {
                    result = -6;
                }
                if (result == 1 && !getConfig().isEnableSimulateRecord() && recorder != null) {
                    // The recorder is given the renderer and the EGL context current on this
                    // callback's thread, which it takes as its shared context.
                    recorder.setRenderer(renderer);
                    recorder.setSharedContext(EGL14.eglGetCurrentContext());
                }
                handler.obtainMessage(1, result, 0).sendToTarget();
            }

            // Render mode 1 is requested only while a picture is pending and either needs no focus
            // or has been focused; otherwise 0. The bitmap listener below tests the same
            // condition.
            @Override
            public int getRenderMode(SurfaceRenderer renderer) {
                synchronized (pictureLock) {
                    return (pendingPicture != null &&
                            (!pendingPicture.waitFocus || pendingPicture.focused)
                    ) ? 1 : 0;
                }
            }

            @Override
            public void onFrameRendered(SurfaceRenderer renderer, long timestamp) {
                if (RecorderFacade.getInstance().getTextureCallBack() instanceof IRecorderTextureCallBackEx) {
                    ((IRecorderTextureCallBackEx) RecorderFacade.getInstance().getTextureCallBack()).onDrawFrameEnd();
                }
            }

            // Detaches the texture's frame listener and stops the recorder's transmission before
            // the GL surface goes away.
            @Override
            public void onSurfaceLost(SurfaceRenderer renderer) {
                Logger.log("RecorderCore(Preview)", "onDestroyed call");
                if (previewTexture != null) {
                    previewTexture.setOnFrameAvailableListener(null);
                }
                if (!getConfig().isEnableSimulateRecord() && recorder != null) {
                    recorder.uninitializeTransmit();
                }
                Logger.log("RecorderCore(Preview)", "onDestroyed called");
            }
        });
        renderer.setMessageListener(new SurfaceRenderer.MessageListener() {
            @Override
            public void onMessage(SurfaceRenderer renderer, int code, int mesg, Object param) {
                RecorderFacade.getInstance().notifyInfo(code, mesg, param);
            }
        });
        // Forwards renderer draw requests to the texture callback; with no callback registered it
        // answers 0.
        renderer.setCustomHandler(new SurfaceRenderer.CustomMessageHandler() {
            @Override
            public long handle(SurfaceRenderer renderer, int mesg, int param, Object data) {
                if (RecorderFacade.getInstance().getTextureCallBack() != null) {
                    return RecorderFacade.getInstance().getTextureCallBack().onDrawFrame(mesg, null, param);
                }
                return 0;
            }
        });
        // A bitmap is consumed only under the same condition getRenderMode uses, and onBitmapReady
        // runs while pictureLock is held, so the request cannot change between the check and its
        // capture.
        renderer.setBitmapListener(new SurfaceRenderer.BitmapListener() {
            @Override
            public void onBitmap(SurfaceRenderer renderer, final Bitmap bitmap) {
                synchronized (pictureLock) {
                    if (pendingPicture != null &&
                            (!pendingPicture.waitFocus
                                    || pendingPicture.focused)) {
                        onBitmapReady(bitmap);
                    }
                }
            }
        });
        setRenderer(renderer);
    }

    /**
     * Takes the larger display dimension and caps it. Example: a 1080 x 2340 display with a
     * configured max of 1920 gives 2340 > 1920, so 1920; with a configured max of 4096 it gives
     * min(4096, min(2340, 960)) = 960, so a display that already fits the configured max is held
     * to at most 960.
     */
    private void updateMaxSize() {
        final int maxSize = Math.max(Resources.getSystem().getDisplayMetrics().widthPixels, Resources.getSystem().getDisplayMetrics().heightPixels);
        final int size;
        if(maxSize <= getConfig().getMaxSize()){
            size = Math.min(getConfig().getMaxSize(), Math.min(maxSize, 960));
        }else {
            size = Math.min(getConfig().getMaxSize(), maxSize);
        }
        renderer.setMaxSize(size);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.log("RecorderCore(Preview)", "surfaceChanged call");
        super.surfaceChanged(holder, format, width, height);
        Logger.log("RecorderCore(Preview)", "surfaceChanged called");
    }

    /**
     * Under this object's lock, queued work is dropped, any recording is stopped and a camera
     * close is queued before the renderer and the base view tear the surface down.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.log("RecorderCore(Preview)", "surfaceDestroyed call");
        synchronized (this) {
            releaseLocked();
            if (renderer != null) {
                renderer.onSurfaceDestroyed(null);
            }
            super.surfaceDestroyed(holder);
        }
        Logger.log("RecorderCore(Preview)", "surfaceDestroyed called");
    }

    /**
     * releaseLocked queues the stop and close first; quitSafely still delivers messages already
     * due, and join waits for them, so those run before the renderer is released. The direct
     * closeCamera afterwards does nothing if message 8 has already closed the camera.
     */
    public void release() {
        releaseLocked();

        if (recorder != null) {
            recorder.release();
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            } catch (InterruptedException ignored) {
            }
            handlerThread = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        closeCamera();
        if (previewUtil != null) {
            previewUtil.getBlendEffectHelper().clear();
            previewUtil.release();
        }
    }

    /**
     * Drops every queued message and runnable, then stops any recording, then queues the close.
     * This order keeps the stop and close messages from being removed along with the rest.
     */
    private synchronized void releaseLocked() {
        handler.removeCallbacksAndMessages(null);
        if (isRecording()) {
            stopRecord();
        }
        scheduleCleanup();
    }

    /**
     * Ignored until the surface is ready. Mode 3 has no camera and starts the draw loop; other
     * modes drop any queued open and queue a single one, so repeated requests open the camera
     * once.
     */
    private void requestFrame() {
        if (surfaceReady) {
            if (RecorderFacade.getInstance().getMode() == 3) {
                handler.sendEmptyMessage(4);
            } else {
                handler.removeMessages(2);
                handler.obtainMessage(2).sendToTarget();
            }
        }
    }

    /**
     * Removing message 4 also ends the mode-3 draw loop, which otherwise reschedules itself; an
     * earlier queued close is replaced so only one close remains.
     */
    private void scheduleCleanup() {
        handler.removeMessages(4);
        handler.removeMessages(8);
        handler.obtainMessage(8).sendToTarget();
    }

    /**
     * Throws code -4 if previewUtil already reports a recording. The duration is given to
     * previewUtil before the simulate check, so simulated recordings see it as well.
     */
    public void startRecord(String file, String note, double duration) throws RecordException {
        if (isRecording()) {
            throw new RecordException(-4, "Recording...");
        }
        Logger.log("RecorderCore(Preview)", "startRecord(" + duration + "): " + file);
        previewUtil.setDuration(duration);
        if (getConfig().isEnableSimulateRecord()) {
            RecorderFacade.getInstance().notifyRecordBegin(1, null);
            previewUtil.setSimulateRecording(true);
            return;
        }
        // openCamera (for source type 3, the surface becoming ready) starts the recording when
        // recordPending is set.
        if (isRecordingDisabled()) {
            pendingFile = file;
            pendingNote = note;
            pendingDuration = duration;
            recordPending = true;
            return;
        }
        // Orientation is fixed from the display rotation at start; setDisplayRotation ignores
        // changes once the recorder has started.
        recorder.prepareRecord(file, note, duration);
        recorder.setOrientation(getNormalizedRotation());
        startAudio();
    }

    /**
     * Resets the duration to 1, queues message 5 with arg1 0, stops audio capture before the
     * recorder and returns the recorder's stop result; in simulate mode it reports the end itself
     * and returns true.
     */
    public boolean stopRecord() {
        Logger.log("RecorderCore(Preview)", "stopRecord call");
        previewUtil.setDuration(1D);
        handler.sendEmptyMessage(5);
        if (getConfig().isEnableSimulateRecord()) {
            previewUtil.setSimulateRecording(false);
            RecorderFacade.getInstance().notifyRecordEnd(1, null);
            return true;
        }
        if (audioRecorder != null) {
            audioRecorder.stopRecording();
            audioRecorder = null;
        }
        return recorder.stop(true);
    }

    /**
     * -1 means no recorder exists, as in simulate mode; getRecorderRotation below uses the same
     * convention.
     */
    public int getRecorderState() {
        return recorder != null ? recorder.getState() : -1;
    }

    public int getRecorderRotation() {
        return recorder != null ? recorder.getRotation() : -1;
    }

    public void flushPreview() {
        handler.sendEmptyMessage(7);
    }

    /**
     * Only queues message 5 with arg1 1, so previewUtil is told to stop with true; unlike
     * stopRecord, it stops neither audio nor the recorder here.
     */
    public void requestStopRecord() {
        handler.obtainMessage(5, 1, 0).sendToTarget();
    }

    /**
     * Starts the recording that startRecord deferred; a failure is reported as a record failure.
     */
    private void startPendingRecord() {
        // The flag is cleared before the replay so that, if the view is still not ready,
        // startRecord can store the same arguments and set it again.
        recordPending = false;
        try {
            startRecord(pendingFile, pendingNote, pendingDuration);
        } catch (RecordException e) {
            RecorderFacade.getInstance().notifyRecordFailed(e.getCode(), e.getMessage());
        }
    }

    /**
     * With an audio config and no capture thread, a new thread is started and then the audio
     * encoder; a failure disables audio, stops the recorder with false and reports -3. Otherwise a
     * thread that is already running just gets the encoder started, with -4 reported on failure.
     * With no config and no thread, audio is marked enabled but no capture thread is started.
     */
    private void startAudio() {
        if (recorder == null) {
            return;
        }
        recorder.setAudioError(false);
        recorder.setAudioEnabled(true);
        if (RecorderFacade.getInstance().getConfig().getAudioConfig() != null && audioRecorder == null) {
            try {
                audioRecorder = new AudioRecordThread(RecorderFacade.getInstance().getConfig().getAudioConfig(), this);
                audioRecorder.startRecording();
                recorder.startAudioEncoder();
            } catch (Exception e) {
                recorder.setAudioEnabled(false);
                recorder.stop(false);
                audioRecorder = null;
                RecorderFacade.getInstance().notifyRecordFailed(-3, "Audio recorder start failed," + e.getMessage());
                ErrorReporter.reportException(e);
            }
        } else {
            if (audioRecorder != null && audioRecorder.isRunning()) {
                try {
                    recorder.startAudioEncoder();
                } catch (RecordException e) {
                    RecorderFacade.getInstance().notifyRecordFailed(-4, "Audio recorder start failed," + e.getMessage());
                }
            }
        }
        // Cleared in every branch, which covers a record that reached here directly rather than
        // through startPendingRecord.
        recordPending = false;
    }

    @Override
    public void onAudioStateChanged(boolean running) {
        recorder.setAudioActive(running);
    }

    /**
     * Mirrors the failure branch of startAudio: marks the audio error, disables audio, stops the
     * recorder with false and reports -3.
     */
    @Override
    public void onAudioError() {
        recorder.setAudioError(true);
        recorder.setAudioEnabled(false);
        recorder.stop(false);
        audioRecorder = null;
        RecorderFacade.getInstance().notifyRecordFailed(-3, "Audio recorder start failed,");
    }

    /**
     * Each buffer is encoded and sent at once; a result of zero or less goes to AudioErrorHandler
     * rather than stopping the recording here.
     */
    @Override
    public void onAudioData(short[] data, int length) {
        int ret = recorder.audioEncodeAndTransmit(data, length);
        if (ret <= 0) {
            AudioErrorHandler.handleError(ret);
        }
    }

    /**
     * Accepted only while a recorder exists and has not started, so the orientation given at
     * record start cannot change mid-recording; in simulate mode the value is never stored.
     */
    public void setDisplayRotation(int rot) {
        if (recorder != null && !recorder.isStarted()) {
            if (this.displayRotation != rot) {
                this.displayRotation = rot;
            }
        }
    }

    /**
     * Odd quarter turns are swapped. Example: 90 gives 90 % 180 != 0, so (90 + 180) % 360 = 270;
     * 270 becomes 90; 0 and 180 stay; 450 reduces to 90 and then becomes 270; -90 keeps its sign
     * under % and becomes 90.
     */
    public int getNormalizedRotation() {
        int ret = displayRotation % 360;
        if (ret % 180 != 0) {
            ret = (ret + 180) % 360;
        }
        return ret;
    }

    /**
     * Mode 3 needs only a ready surface and an idle recorder; other modes also need an open
     * camera.
     */
    public boolean isRecordingDisabled() {
        if (RecorderFacade.getInstance().getMode() == 3) {
            return !surfaceReady || (recorder != null && recorder.isBusy());
        } else {
            return !surfaceReady || !cameraOpened || (recorder != null && recorder.isBusy());
        }
    }

    /**
     * Reports previewUtil's notion of recording, which includes simulated recording;
     * isRecordingActive asks the recorder instead and is false without one.
     */
    public boolean isRecording() {
        if (previewUtil != null) {
            return previewUtil.isRecording();
        }
        return false;
    }

    public boolean isRecordingActive() {
        if (recorder != null) {
            return recorder.isRecording();
        }
        return false;
    }

    synchronized public boolean isPictureInProgress() {
        return pictureInProgress;
    }

    public Recorder getRecorder() {
        return recorder;
    }

    public void setMute(boolean mute) {
        if (recorder != null) {
            recorder.setMute(mute);
        }
    }

    public boolean isRecorderReady() {
        if (recorder != null) {
            return recorder.isReady();
        }
        return false;
    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        this.zoomHandler = handler;
    }

    /**
     * Only in mode 0. The facing flag is updated at once for the next index so isFrontFacing
     * reflects the target camera, while message 3 closes, advances cameraIndex by the same formula
     * and reopens. Example: with two cameras and index 1 the next is (1 + 1) % 2 = 0. openCamera
     * clears cameraSwitching whether it succeeds or fails.
     */
    public boolean switchCamera() {
        if (handler != null && RecorderFacade.getInstance().getMode() == 0) {
            if (cameraSwitching) {
                Logger.warn("RecorderCore(Preview)", "Camera switching...");
                return false;
            }
            cameraSwitching = true;
            int numberOfCameras = Camera.getNumberOfCameras();
            int id = (cameraIndex + 1) % numberOfCameras;
            updateFacingConfig(id);
            handler.obtainMessage(3).sendToTarget();
            return true;
        }
        return false;
    }

    public boolean isFrontFacing() {
        return getConfig().getVideoConfiguration().isFront();
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * The wanted state is stored even with no camera, so applyCameraParameters applies it at the
     * next open. Returns true when the parameters were set or the camera has no torch mode, false
     * with no camera or on an exception.
     */
    public boolean setTorch(boolean on) {
        torchOn = on;
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                if (CameraParamUtil.containsString(Camera.Parameters.FLASH_MODE_TORCH, flashModes)) {
                    params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
                return true;
            } catch (Exception e) {
                Logger.error("RecorderCore(Preview)", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void setBeautyEnabled(boolean enable) {
        EffectController.BeautyEffectController effectController = previewUtil.getBeautyController();
        if (effectController != null) {
            effectController.setSkinBeautyEnabled(enable);
        }
    }

    public void setSkinBeauty(final VisualFilterConfig.SkinBeauty skinBeauty) {
        final EffectController.BeautyEffectController effectController = previewUtil.getBeautyController();
        if (effectController != null && skinBeauty != null) {
            effectController.setSkinBeauty(skinBeauty);
        }
    }

    public void setBeautyStrength(float strength) {
        if (previewUtil != null) {
            previewUtil.getBeautyController().setStrength(strength);
        }
    }

    public void setFilterPath(String path) {
        if (previewUtil != null) {
            previewUtil.getBeautyController().setFilterFile(getContext(), path);
        }
    }

    public void applyRecorderConfig() {
        if (recorder != null) {
            recorder.setRecordMode(RecorderFacade.getInstance().getRecordMode().ordinal());
            recorder.setAudioActive(RecorderFacade.getInstance().isAudioEnabled());
        }
    }

    /**
     * Clears any hold, drops queued draws and delays the next camera draws by 100 ms until a draw
     * message resets the delay; returns null until the surface is ready. startBlendEffect and
     * startMediaObject do the same.
     */
    synchronized public RecorderAEFragmentCtrl startAEFragment(AEFragmentInfo fragmentInfo, RecorderAEFragmentCtrl.Parameters params) {
        if (previewUtil == null || !surfaceReady) {
            return null;
        }
        frameHold = false;
        handler.removeMessages(4);
        frameDelay = 100;
        return previewUtil.getAEFragmentHelper().start(getContext(), fragmentInfo, params);
    }

    synchronized public boolean applyAEFragment(AEFragmentInfo fragmentInfo) {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getAEFragmentHelper().apply(fragmentInfo);
    }

    /**
     * cameraFrame true holds camera-driven drawing after the fragment. When the beauty controller
     * has a listener, it is told the state is off, the camera media refreshes, and the camera
     * rotation is reapplied on the worker thread, queued after any messages already waiting.
     */
    synchronized public boolean finishAEFragment(boolean cameraFrame) {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        handler.removeMessages(4);
        frameHold = cameraFrame;
        StateListener listener = previewUtil.getBeautyController().getListener();
        if (listener != null) {
            listener.onStateChanged(false);
            if (cameraMedia != null) {
                cameraMedia.refreshParams();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int rotation = CameraParamUtil.getCameraOrientation(getContext(), cameraIndex);
                    previewUtil.setCameraRotation(rotation, cameraMedia);
                }
            });
        }
        return previewUtil.getAEFragmentHelper().finish();
    }

    /**
     * Queues message 6 so previewUtil resets on the worker thread.
     */
    void requestReset() {
        handler.sendEmptyMessage(6);
    }

    public RecorderBlendEffectCtrl startBlendEffect(BlendEffectObject blendEffectObject) {
        if (previewUtil == null || !surfaceReady) {
            return null;
        }
        frameHold = false;
        handler.removeMessages(4);
        frameDelay = 100;
        return previewUtil.getBlendEffectHelper().start(blendEffectObject);
    }

    public boolean applyBlendEffect(BlendEffectObject blendEffectObject) {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getBlendEffectHelper().apply(blendEffectObject);
    }

    /**
     * Committing a blend effect is done by clearing the helper, the same call release makes.
     */
    public boolean commitBlendEffect() {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getBlendEffectHelper().clear();
    }

    public RecorderMediaObjectCtrl startMediaObject(MediaObject mediaObject, boolean cameraFrame) {
        if (previewUtil == null || !surfaceReady) {
            return null;
        }
        frameHold = false;
        handler.removeMessages(4);
        frameDelay = 100;
        return previewUtil.getMediaObjectHelper().start(mediaObject, cameraFrame);
    }

    public boolean applyMediaObject(MediaObject mediaObject) {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getMediaObjectHelper().apply(mediaObject);
    }

    public boolean commitMediaObject() {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getMediaObjectHelper().commit();
    }


    /**
     * Unlike the other start methods, this leaves frameHold and frameDelay unchanged.
     */
    public RecorderFilterEffectCtrl startFilterEffect(final EffectInfo effectInfo, final int type) {
        if (previewUtil == null || !surfaceReady) {
            return null;
        }
        return previewUtil.getFilterEffectHelper().start(effectInfo, type);
    }

    public boolean applyFilterEffect(final EffectInfo effectInfo) {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getFilterEffectHelper().apply(effectInfo);
    }

    public boolean commitFilterEffect() {
        if (previewUtil == null || !surfaceReady) {
            return false;
        }
        return previewUtil.getFilterEffectHelper().commit();
    }

    public void autoFocusCenter() {
        focusAt(true, getWidth() / 2, getHeight() / 2, null);
    }

    /**
     * The front camera is not focused; a shot waiting for focus is released at once. With
     * autofocus asked and the camera in FOCUS_MODE_AUTO, the camera's autofocus runs; otherwise
     * FocusUtil maps the point from the view size to the preview size. With the camera closed the
     * call does nothing.
     */
    public void focusAt(boolean autofocus, int x, int y, final AutoFocusCallback callback) {
        if (isFrontFacing()) {
            synchronized (pictureLock) {
                if (pendingPicture != null && pendingPicture.waitFocus) {
                    pendingPicture.focused = true;
                }
            }
            return;
        }
        // Without an open camera there is nothing to focus; openCamera focuses the center.
        if (camera == null) {
            return;
        }
        if (autofocus && camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (callback != null) {
                        callback.onAutoFocus(success);
                    }
                    synchronized (pictureLock) {
                        if (pendingPicture != null && pendingPicture.waitFocus) {
                            pendingPicture.focused = true;
                        }
                    }
                }
            });
            // let a pending shot go ahead even if focusing never reports back
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (pictureLock) {
                        if (pendingPicture != null && pendingPicture.waitFocus) {
                            pendingPicture.focused = true;
                        }
                    }
                }
            }, 2000);
            return;
        }
        int w = getConfig().getCameraPreviewWidth();
        int h = getConfig().getCameraPreviewHeight();
        FocusUtil.focusAt(camera, x, y, getWidth(), getHeight(), w, h, callback);
    }

    /**
     * Created lazily around the beauty controller; openCamera and finishAEFragment pass the field
     * as it stands, which is null until this has been called.
     */
    public MediaObject getCameraMedia() {
        if (cameraMedia == null) {
            cameraMedia = new CameraMedia(previewUtil.getBeautyController());
        }
        return cameraMedia;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.Parameters getCameraParameters() {
        if (camera != null) {
            return camera.getParameters();
        }
        return null;
    }

    /**
     * Each case ends by returning false except a repeated success of message 1; the handler is a
     * plain Handler with no handleMessage of its own, so that return value changes nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        String mesg;
        switch (msg.what) {
            case 1:
                // arg1 1 is success; a second success while already ready is ignored so the camera
                // is not opened twice.
                if (msg.arg1 == 1) {
                    if (surfaceReady) {
                        return true;
                    }
                    surfaceReady = true;
                    authPending = true;
                    // In mode 0 the front camera is taken as index 1 when enabled and more than
                    // one camera exists, else index 0; other modes keep the current index.
                    if (RecorderFacade.getInstance().getMode() == 0) {
                        if (getConfig().isEnableFront() && Camera.getNumberOfCameras() > 1) {
                            cameraIndex = 1;
                        } else {
                            cameraIndex = 0;
                        }
                    }
                    requestFrame();
                    // Mode 3 has no openCamera to replay a deferred record, so it is replayed
                    // here.
                    if (recordPending && RecorderFacade.getInstance().getMode() == 3) {
                        startPendingRecord();
                    }
                } else {
                    // Failure codes such as -6 from onConfigured are reported as not prepared;
                    // that message carries no object, so the text is null.
                    mesg = msg.obj != null ? msg.obj.toString() : null;
                    RecorderFacade.getInstance().notifyPrepared(msg.arg1, mesg, previewTexture);
                }
                break;
            case 2:
                openCamera();
                break;
            case 3:
                closeCamera();
                int numberOfCameras = Camera.getNumberOfCameras();
                // The index is advanced here on the worker thread, matching the index switchCamera
                // already used for the facing flag.
                cameraIndex = (cameraIndex + 1) % numberOfCameras;
                openCamera();
                break;
            case 4:
                // Runs under the same lock as onPreviewFrame's scheduling, so resetting frameDelay
                // and drawing do not interleave with it. In mode 3 the draw reschedules itself
                // every 16 ms while the view is attached; below API 19, where isAttachedToWindow
                // does not exist, it reschedules without that check.
                synchronized (this) {
                    frameDelay = 0;
                    previewUtil.drawFrame();
                    if (RecorderFacade.getInstance().getMode() == 3) {
                        if (Build.VERSION.SDK_INT < 19 || isAttachedToWindow()) {
                            handler.sendEmptyMessageDelayed(4, 16);
                        }
                    }
                }
                break;
            case 5:
                if (previewUtil != null) {
                    previewUtil.onStopRecord(msg.arg1 == 1);
                }
                break;
            case 6:
                if (previewUtil != null) {
                    previewUtil.reset();
                }
                break;
            case 7:
                if (previewUtil != null) {
                    previewUtil.flush();
                }
                break;
            case 8:
                closeCamera();
                break;
        }
        return false;
    }

    /**
     * Runs on the worker thread, since Camera delivers callbacks to the looper of the thread that
     * opened it. The raw frame goes to the preview callback with the configured preview size, or
     * null with 0 x 0, and then a draw is scheduled unless held.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera != null) {
            if (RecorderFacade.getInstance().getPreviewCallBack() != null) {
                VideoConfig2 videoConfig = getConfig().getVideoConfiguration();
                if (data != null) {
                    RecorderFacade.getInstance().getPreviewCallBack().onPreviewFrame(data, videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight());
                } else {
                    RecorderFacade.getInstance().getPreviewCallBack().onPreviewFrame(null, 0, 0);
                }
            }
            synchronized (this) {
                if (!frameHold) {
                    if (frameDelay > 0) {
                        handler.sendEmptyMessageDelayed(4, frameDelay);
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                }
            }
        }
    }

    private RecorderConfigData getConfig() {
        return RecorderFacade.getInstance().getConfig();
    }

    /**
     * Order matters. Size and parameters are set before startPreview. The texture and callback are
     * set before preview starts. cameraOpened is set before a pending record starts.
     */
    synchronized private void openCamera() {
        try {
            // Runs on the worker thread from messages 2 and 3. Camera info is read for the same
            // index so getCameraOrientation matches the open camera.
            camera = Camera.open(cameraIndex);
            if (camera != null) {
                cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIndex, cameraInfo);
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                }

                configurePreviewSize();
                applyCameraParameters();
                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();
                }
                // The rotation is computed before preview starts but applied only after a pending
                // record has been started.
                int rotation = CameraParamUtil.getCameraOrientation(getContext(), cameraIndex);
                // A failure to attach the texture is only logged; preview is still started.
                try {
                    camera.setPreviewTexture(previewTexture);
                    camera.setPreviewCallback(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                autoFocusCenter();
                cameraOpened = true;
                cameraSwitching = false;
                if (recordPending) {
                    startPendingRecord();
                }
                previewUtil.setCameraRotation(rotation, cameraMedia);
                applyMirror();
                applyRecorderConfig();
                String mesg = String.format(Locale.getDefault(), "Use camera %d ,facing front:%s", cameraIndex, isFrontFacing());
                // Only the first successful open after the surface becomes ready reports prepared:
                // 1 with the camera description when the editor is available, otherwise -401 with
                // no texture.
                if (authPending) {
                    if (RecorderFacade.isEditorAvailable()) {
                        RecorderFacade.getInstance().notifyPrepared(1, mesg, previewTexture);
                    } else {
                        RecorderFacade.getInstance().notifyPrepared(-401, "Auth failed", null);
                    }
                    authPending = false;
                }
                if (RecorderFacade.getInstance().getTextureCallBack() instanceof IRecorderTextureCallBackEx) {
                    ((IRecorderTextureCallBackEx) RecorderFacade.getInstance().getTextureCallBack()).onGetCameraPreviewSize(getConfig().getCameraPreviewWidth(), getConfig().getCameraPreviewHeight());
                }
                RecorderFacade.getInstance().notifyCamera(1, mesg);
            }
        } catch (Exception e) {
            // A camera that opened but failed during setup is released, -2 is reported, and
            // cameraSwitching is cleared so a later switch is accepted.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            RecorderFacade.getInstance().notifyCamera(-2, e.getMessage());
            Logger.error("RecorderCore(Preview)", "Camera open failed," + e.getMessage());
            e.printStackTrace();
            cameraSwitching = false;
        }
    }

    /**
     * Acts only on an opened camera. Texture and callbacks are detached before stopPreview and
     * release, so no preview callback reaches a released camera.
     */
    synchronized private void closeCamera() {
        if (cameraOpened && camera != null) {
            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {}
            camera.setPreviewCallback(null);
            //noinspection deprecation
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            cameraOpened = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns false with no camera or when any step throws. 30000 is in the Camera API's unit of
     * frames per second times 1000. Auto focus is preferred over continuous video, which lets
     * focusAt take its autofocus branch where supported. The flash mode is set from torchOn every
     * time, so a torch turned on before opening takes effect.
     */
    private boolean applyCameraParameters() {
        if (camera == null) {
            Logger.warn("RecorderCore(Preview)", "The Camera is closed the time!");
            return false;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            CameraParamUtil.applyPreviewFps(params, 30000); // configure fps to 30fps.
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (CameraParamUtil.containsString(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusModes)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraParamUtil.containsString(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            params.setRecordingHint(RecorderFacade.getInstance().getConfig().isEnableRecordingHint());
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            if (isFrontFacing()) {
                // Spot metering is set only for the front camera and only when the device lists it
                // among its auto-exposure values.
                String values = params.get("auto-exposure-values");
                if (values != null && values.contains("spot-metering")) {
                    params.set("auto-exposure", "spot-metering");
                }
            }
            if (params.isZoomSupported() && zoomHandler != null) {
                params.setZoom(zoomHandler.getZoomValue());
            }
            params.setFlashMode(torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            if (getConfig().isToggleVideoStabilization()) {
                params.setVideoStabilization(true);
            }
            // Parameters are applied in one call at the end, then the exposure on top of them. Any
            // exception skips both and returns false.
            camera.setParameters(params);
            CameraParamUtil.setExposure(camera, getConfig().getExposureCompensation());
            return true;
        } catch (Exception e) {
            ErrorReporter.reportMessage("setCameraParameters->" + e.getMessage() + "..");
            return false;
        }
    }

    /**
     * Writes the facing of camera id into the video config, which isFrontFacing reads; mirroring,
     * focus and metering decisions follow it.
     */
    private void updateFacingConfig(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        getConfig().getVideoConfiguration().setFront(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Refuses with false while another picture is still being saved. autoFocusCenter runs while
     * pictureLock is held; the lock is reentrant, so a front camera can mark the request focused
     * at once. From here the renderer's render mode follows getRenderMode.
     */
    public boolean requestShotToFile(boolean focus, final String path, final int width, final int height, int quality, int rotate) {
        synchronized (pictureLock) {
            if (pictureInProgress) {
                return false;
            }
            pendingPicture = new PictureRequest();
            if (focus) {
                pendingPicture.waitFocus = true;
                autoFocusCenter();
            } else {
                pendingPicture.waitFocus = false;
            }
            pendingPicture.filePath = path;
            pendingPicture.width = width;
            pendingPicture.height = height;
            pendingPicture.quality = quality;
            pendingPicture.rotate = rotate;
            pictureInProgress = true;
            return true;
        }
    }

    /**
     * Same as requestShotToFile but hands the picture to the callback; a request made while
     * another is in progress is dropped without notice.
     */
    public void requestShotCallback(boolean focus, ShotPictureCallBack shotCallBack) {
        synchronized (pictureLock) {
            if (pictureInProgress) {
                return;
            }
            pendingPicture = new PictureRequest();
            if (focus) {
                pendingPicture.waitFocus = true;
                autoFocusCenter();
            } else {
                pendingPicture.waitFocus = false;
            }
            pendingPicture.callback = shotCallBack;
            pictureInProgress = true;
        }
    }

    /**
     * Low-preview mode takes the helper's size pair or falls back to 640 x 480. Otherwise the
     * configured preview size is refined in place against the supported sizes, by aspect ratio and
     * rotation when auto clip is on without the recording hint, and the refined size is stored
     * back. If anything throws, the same choice is redone starting from 640 x 480.
     */
    private void configurePreviewSize() {
        int surfaceRotation = CameraParamUtil.getCameraOrientation(getContext(), cameraIndex);
        try {
            Camera.Parameters params = camera.getParameters();
            if (getConfig().isEnableLowPreview()) {
                RecorderFacade.SizePair sizePair = CameraParamUtil.createSizePair(camera, params.getSupportedPreviewSizes());
                if (sizePair != null) {
                    params.setPreviewSize(sizePair.width, sizePair.height);
                    getConfig().getVideoConfiguration().setPreviewSize(sizePair.width, sizePair.height);
                } else {
                    params.setPreviewSize(640, 480);
                    getConfig().getVideoConfiguration().setPreviewSize(640, 480);
                }
            } else {
                Camera.Size previewSize = camera.new Size(getConfig().getVideoConfiguration().getPreviewWidth(), getConfig().getVideoConfiguration().getPreviewHeight());
                if (getConfig().isEnableCameraAutoClip() && !getConfig().isEnableRecordingHint()) {
                    CameraParamUtil.chooseVideoSize(getConfig().getAspectRatio(), surfaceRotation,
                            previewSize, params.getSupportedPreviewSizes());
                } else {
                    CameraParamUtil.chooseCaptureSize(previewSize, params.getSupportedPreviewSizes());
                }
                getConfig().getVideoConfiguration().setPreviewSize(previewSize.width, previewSize.height);
                params.setPreviewSize(previewSize.width, previewSize.height);
            }
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("RecorderCore(Preview)", "preparePreview->" + e.getMessage() + "..");
            Camera.Size previewSize = camera.new Size(640, 480);
            Camera.Parameters params = camera.getParameters();
            if (getConfig().isEnableLowPreview()) {
                RecorderFacade.SizePair sizePair = CameraParamUtil.createSizePair(camera, params.getSupportedPreviewSizes());
                if (sizePair != null) {
                    params.setPreviewSize(sizePair.width, sizePair.height);
                    getConfig().getVideoConfiguration().setPreviewSize(sizePair.width, sizePair.height);
                } else {
                    CameraParamUtil.chooseCaptureSize(previewSize, params.getSupportedPreviewSizes());
                    params.setPreviewSize(previewSize.width, previewSize.height);
                    getConfig().getVideoConfiguration().setPreviewSize(previewSize.width, previewSize.height);
                }
            } else {
                CameraParamUtil.chooseCaptureSize(previewSize, params.getSupportedPreviewSizes());
                params.setPreviewSize(previewSize.width, previewSize.height);
                getConfig().getVideoConfiguration().setPreviewSize(previewSize.width, previewSize.height);
            }
            camera.setParameters(params);
        }
        // Runs after either path so the facing flag matches cameraIndex once the camera is open.
        updateFacingConfig(cameraIndex);
    }

    public void setFilterEnabled(boolean enabled) {
        previewUtil.getBeautyController().setFilterEnabled(enabled);
    }

    /**
     * 0 while no camera is open.
     */
    public int getCameraOrientation() {
        if (cameraOpened && cameraInfo != null) {
            return cameraInfo.orientation;
        }
        return 0;
    }


    public void onRecordUpdate(int currentRecord, int totalRecord, double totalEffectDuration) {
    }

    /**
     * Called with pictureLock held. The request is captured before pendingPicture is cleared, so
     * getRenderMode falls back to 0 and later bitmaps are ignored; pictureInProgress stays set
     * until the pool thread finishes saving.
     */
    void onBitmapReady(final Bitmap bitmap) {
        final PictureRequest request = pendingPicture;
        ThreadPoolUtils.executeEx(new Runnable() {
            @Override
            public void run() {
                saveBitmap(request, bitmap);
            }
        });
        pendingPicture = null;
    }

    /**
     * Runs on a pool thread. A callback request receives the flipped and rotated picture and
     * returns early; a file request gets it cropped and scaled to the requested size and written
     * as JPEG at the given quality. Any exception or OutOfMemoryError reports -7 to the callback
     * or the facade.
     */
    private void saveBitmap(PictureRequest request, Bitmap before) {
        Bitmap bitmap = null;
        Bitmap picture = before;
        try {
            // The first three steps map (x, y) to (W - x, H - y), then (x - W, H - y), then (x, H
            // - y): a vertical flip. Example: in a 100 x 50 bitmap, pixel (10, 5) lands at (10,
            // 45). createBitmap shifts the mapped bounds back to the origin, so the final rotation
            // about the origin still yields a whole picture.
            Matrix matrix = new Matrix();
            matrix.postRotate(180, picture.getWidth() / 2f, picture.getHeight() / 2f);
            matrix.postScale(-1, 1);
            matrix.postTranslate(picture.getWidth(), 0);
            // then turned clockwise by the requested rotation (0 for a callback)
            matrix.postRotate(request.rotate);
            bitmap = Bitmap.createBitmap(before, 0, 0, before.getWidth(), before.getHeight(), matrix, true);
            // The source is recycled as soon as the transformed copy exists; bitmap is set back to
            // null so finally does not recycle the picture now held in picture.
            picture.recycle();
            picture = bitmap;
            bitmap = null;
            if (request.callback != null) {
                request.callback.onShotPicture(picture);
                return;
            }
            // Zero or negative sizes throw here and are reported as -7. buildSize picks a source
            // rect matching the output's aspect ratio, which is then scaled onto it.
            bitmap = Bitmap.createBitmap(request.width, request.height, picture.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            Rect src = new Rect();
            src.set(MiscUtils.buildSize((float) bitmap.getWidth() / bitmap.getHeight(), new Rect(0, 0, picture.getWidth(), picture.getHeight())));
            Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(picture, src, dst, paint);
            FileOutputStream os = new FileOutputStream(request.filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, request.quality, os);
            os.close();
            // Success is reported with code 1 and the file path.
            RecorderFacade.getInstance().notifyScreenShot(1, request.filePath);
        } catch (Exception | OutOfMemoryError e) {
            if (request.callback != null) {
                request.callback.onShotFailed(-7, e.getMessage());
            } else {
                RecorderFacade.getInstance().notifyScreenShot(-7, e.getMessage());
            }
        } finally {
            if (bitmap != null) {
                try {
                    bitmap.recycle();
                } catch (Exception ignored) {
                }
            }
            // a picture handed to the callback belongs to the caller
            if (request.callback == null && picture != null) {
                try {
                    picture.recycle();
                } catch (Exception ignored) {
                }
            }
            // Clears the request state whatever happened, which lets the next shot request
            // through.
            pendingPicture = null;
            pictureInProgress = false;
        }
    }

    /**
     * -1 while no camera is open.
     */
    public int getCameraId() {
        return cameraOpened ? cameraIndex : -1;
    }

    /**
     * Runs the runnable on the camera thread.
     */
    public void enqueue(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Like isRecordingDisabled, without the busy test.
     */
    public boolean isPreviewReady() {
        if (RecorderFacade.getInstance().getMode() == 3) {
            return surfaceReady;
        }
        return surfaceReady && cameraOpened;
    }

    public boolean isReady() {
        return surfaceReady;
    }

    public boolean isPaused() {
        return false;
    }

    /**
     * True from a focus-waiting request until a focus callback, the 2000 ms fallback or the
     * front-camera shortcut marks it focused.
     */
    public boolean isFocusing() {
        synchronized (pictureLock) {
            return pendingPicture != null && pendingPicture.waitFocus && !pendingPicture.focused;
        }
    }

    public boolean isBeautifyOn() {
        return RecorderFacade.getInstance().isBeautifyEnabled();
    }

    /**
     * False while the camera is closed.
     */
    public boolean isFlashSupported() {
        Camera.Parameters params = getCameraParameters();
        return params != null && CameraParamUtil.containsString(Camera.Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes());
    }

    /**
     * Clamps into 0 to the camera's maximum. Example: with a maximum of 30, a value of 50 gives 30
     * and -5 gives 0. Runs on the caller's thread, not the worker.
     */
    public void setZoom(int value) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params.isZoomSupported()) {
                params.setZoom(Math.max(0, Math.min(value, params.getMaxZoom())));
                camera.setParameters(params);
            }
        }
    }

    /**
     * The zoom argument is not read; this goes through focusAt without autofocus, so FocusUtil
     * handles the point except on the front camera.
     */
    public void setFocusArea(int x, int y, double zoom) {
        focusAt(false, x, y, null);
    }

    /**
     * Stored in the config first so later camera opens apply it too, as openCamera calls
     * applyMirror.
     */
    public void setMirror(boolean mirror) {
        getConfig().setEnableFrontMirror(mirror);
        applyMirror();
    }

    /**
     * The camera's frames are as the sensor sees them; the front camera's are drawn flipped
     * horizontally while the front-mirror flag is on.
     */
    private void applyMirror() {
        if (previewUtil != null) {
            previewUtil.getBeautyController().setFlip(isFrontFacing() && getConfig().isEnableFrontMirror() ? 1 : 0);
        }
    }

    /**
     * The music filter and filter type are read by the recorder when it mixes the music.
     */
    public void applyFilters() {
        if (recorder != null) {
            recorder.setMusicFilter(RecorderFacade.getInstance().getMusicFilter(), RecorderFacade.getInstance().getFilterType());
        }
    }

    /**
     * Reads the facade's delay once, narrowed to int; later camera frames wait that long until a
     * draw message resets it.
     */
    public synchronized void updateFrameDelay() {
        frameDelay = (int) RecorderFacade.getInstance().getDelayMillis();
    }

    public synchronized void clearFrameDelay() {
        frameDelay = 0;
    }

    /**
     * Fails with -5 when there is no recorder, as in simulate mode; otherwise the music, with its
     * speed narrowed to float, is added to the facade's music controller.
     */
    public void addMusic(String path, String desc, double speed) throws RecordException {
        if (recorder == null) {
            throw new RecordException(-5, "No recorder for music: " + path);
        }
        RecorderFacade.getInstance().getMusicController().addMusic(new Music(path).setSpeed((float) speed));
    }

    public AudioRecordThread getAudioSource() {
        return audioRecorder;
    }

    public boolean isFaceDetectOn() {
        return false;
    }

    public boolean isFaceDetectEnabled() {
        return false;
    }

    long getRecordTime() {
        return previewUtil.getRecordTime();
    }

    /**
     * One shot's parameters. waitFocus marks requests that must wait for focus; focused is set by
     * the focus callback, the delayed fallback or the front-camera shortcut. A non-null callback
     * means the picture goes to the caller instead of filePath.
     */
    private static class PictureRequest {
        String filePath;
        int width;
        int height;
        boolean waitFocus;
        boolean focused;

        int quality;
        int rotate;
        ShotPictureCallBack callback;
    }
}
