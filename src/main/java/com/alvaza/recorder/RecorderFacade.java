/*
 * Keeps one process-wide recorder object that stores capture settings, callbacks and loaded asset
 * ids, and routes each call to the on-screen preview view or to a custom source. The mode field
 * picks the route: attach sets 0 or 3 and creates the preview view, while getCustomSource sets 2
 * and creates an ExternalSource. Values set before a view exists (filter path, beautify switch and
 * level, config) are kept in fields and pushed again from notifyPrepared. Callback delivery goes
 * through a main-looper Handler or the view's own queue, and each posted runnable checks callBack
 * again because reset may clear it first. Call init once, then attach or getCustomSource, and use
 * reset to return to mode -1.
 */
package com.alvaza.recorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.alvaza.Music;
import com.alvaza.base.auth.LiveUtils;
import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.ireader.ExImageReader;
import com.alvaza.base.lib.utils.CoreUtils;
import com.alvaza.base.lib.utils.CpuInfoReader;
import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MusicFilterType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.recorder.api.AutoFocusCallback;
import com.alvaza.recorder.api.ICameraZoomHandler;
import com.alvaza.recorder.api.IRecorderCallBack;
import com.alvaza.recorder.api.IRecorderCallBackShot;
import com.alvaza.recorder.api.IRecorderExtSourceCallBack;
import com.alvaza.recorder.api.IRecorderInfoCallBack;
import com.alvaza.recorder.api.IRecorderPreivewCallBack;
import com.alvaza.recorder.api.IRecorderSourceCustom;
import com.alvaza.recorder.api.IRecorderTextureCallBack;
import com.alvaza.recorder.api.OSDBuilder;
import com.alvaza.recorder.api.RecorderAEFragmentCtrl;
import com.alvaza.recorder.api.RecorderBlendEffectCtrl;
import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.api.RecorderCore;
import com.alvaza.recorder.api.RecorderFilterEffectCtrl;
import com.alvaza.recorder.api.RecorderMediaObjectCtrl;
import com.alvaza.recorder.api.ShotPictureCallBack;
import com.alvaza.recorder.camera.CameraParamUtil;
import com.alvaza.recorder.camera.ErrorReporter;
import com.alvaza.recorder.modal.AudioConfig;
import com.alvaza.recorder.modal.VideoConfig2;
import com.alvaza.utils.build.NativeLibLoader;
import com.alvaza.utils.build.PathBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

public class RecorderFacade {
    /**
     * Maps the AlvaZaAuth.enableEditorBase code: 0 gives true, 1 and -1 log a message and give
     * false, and any other code also gives true.
     */
    static boolean isEditorAvailable() {
        int nRet = AlvaZaAuth.enableEditorBase();
        if (nRet == 0) {
            return true;
        } else if (nRet == 1) {
            Log.e("RecorderCore", "This feature has expired, please contact us!");
            return false;
        } else if (nRet == -1) {
            Log.e("RecorderCore", "This feature is not yet available!");
            return false;
        }
        return true;
    }

    /**
     * Created on the first getInstance call; reset clears most state but keeps this object.
     */
    private static RecorderFacade instance;
    /**
     * Set by attach and cleared by reset; each notify method checks it for null, and posted
     * runnables check it again because it may be cleared before they run.
     */
    private IRecorderCallBack callBack;
    /**
     * Recording settings; getConfig recreates it if it is ever null.
     */
    private RecorderConfigData configData = new RecorderConfigData();
    private OSDBuilder osdBuilder;
    private boolean debugEnabled;
    // -1: none, 0: camera preview, 2: custom source, 3: external source with preview
    private int mode = -1;
    /**
     * Null until attach runs with all permissions granted; most public methods return a fixed
     * default (false, null, 0 or -1) while it is null.
     */
    private RecorderPreviewView previewView;
    private ViewGroup container;
    /**
     * Frame delay in milliseconds from setFrameDelay, for example 1.5 seconds stored as 1500.
     */
    private long delayMillis;
    /**
     * Set by resumePending while recording is possible and checked in notifyRecordEnd, which
     * clears it and calls resumePending again.
     */
    private boolean pending;
    /**
     * Used only in mode 2; created by getCustomSource and released by reset.
     */
    private ExternalSource externalSource;
    /**
     * Always kept in 0 to 1 by setBeautifyLevel.
     */
    private float beautifyLevel = 1.0f;
    /**
     * Filter path, null meaning no filter; pushed to the view again from notifyPrepared.
     */
    private String mediaPath;
    private int encodeMode = 3;
    /**
     * Only one of customClass and osdBuilder is non-null at a time, because each setter clears the
     * other.
     */
    private Class<?> customClass;
    private boolean audioEnabled = true;
    private MusicController musicController;
    private IRecorderInfoCallBack infoCallBack;
    private IRecorderPreivewCallBack previewCallBack;
    private boolean recordAllowed = true;
    /**
     * Read back through getMusicFilter after setMusicFilter asks the view to apply filters.
     */
    private MusicFilterType musicFilter = null;
    private int filterType = -1;
    /**
     * Maps each handed-out id to its path, in insertion order.
     */
    private LinkedHashMap<String, String> assetIdMap = new LinkedHashMap<String, String>();
    /**
     * Maps path.hashCode() to the id, so loadAsset can return an existing id without opening the
     * path.
     */
    private SparseArray<String> assetHashMap = new SparseArray<String>();
    /**
     * Next id loadAsset hands out; only clearAssets sets it back to 111.
     */
    private int nextAssetId = 111;
    private IRecorderTextureCallBack textureCallBack;
    /**
     * Filled from init's dot9PatchImagePath argument and passed to AlvaZaAuth.init as its last
     * argument.
     */
    private String licenseKey;
    private Context appContext;
    /**
     * App secret cut to at most 32 characters; this is the copy given to LiveUtils.
     */
    private String secret;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private RecorderFacade() {
    }

    /**
     * Returns false only when PathBuilder.init throws IllegalAccessException, before any native
     * setup; otherwise the result is initAuth's. When singleAudioEffect is true, NativeLibLoader
     * and the ExImageReader native init are skipped, but the three native inits that follow still
     * run.
     */
    public boolean init(Context context, String appKey, String appSecret, String outputDir,
                        String dot9PatchImagePath, boolean singleAudioEffect) {
        boolean ai = false;
        try {
            PathBuilder.init(context, new File(outputDir));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }
        // appContext and licenseKey must be set before initAuth, which passes both to
        // AlvaZaAuth.init.
        appContext = context.getApplicationContext();
        licenseKey = dot9PatchImagePath;
        CoreUtils.init(appContext);
        CpuInfoReader.readCpuAllInfo();
        if (CoreUtils.hasJellyBean() && !singleAudioEffect) {
            NativeLibLoader.load(context, null);
        }
        if (CoreUtils.hasKitKat() && !singleAudioEffect) {
            ExImageReader.native_init();
        }
        // These three native inits run on every API level and whatever singleAudioEffect is.
        RecorderPreviewUtil.native_init();
        Recorder.native_init();
        RecordMediaPlayer.native_init();
        ai = initAuth(appKey, appSecret);
        return ai;
    }

    public void setDebugEnabled(boolean debug) {
        this.debugEnabled = debug;
        LogUtil.enableDebug(this.debugEnabled);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    int getMode() {
        return mode;
    }

    /**
     * Below Android M no permission is checked and the view is built at once. From M on, each
     * missing permission among storage, camera and audio is added to one message and reported
     * through onPermissionFailed with code -101, and no view is created, so a single missing
     * permission is enough to stop the preview.
     */
    private void createPreview(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            previewView = new RecorderPreviewView(context);
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Request permission ");
        boolean request = false;
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            request = true;
            builder.append(" ").append(Manifest.permission.WRITE_EXTERNAL_STORAGE).append(" ");

        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The comma is added only when an earlier permission is already in the message, so
            // camera plus audio gives "CAMERA,RECORD_AUDIO" after the prefix.
            if (request)
                builder.append(",");
            request = true;
            builder.append(Manifest.permission.CAMERA);

        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (request)
                builder.append(",");
            request = true;
            builder.append(Manifest.permission.RECORD_AUDIO);
        }
        if (request) {
            if (null != callBack) {
                callBack.onPermissionFailed(-101, builder.toString());
            }
        } else {
            previewView = new RecorderPreviewView(context);
        }

    }

    /**
     * Throws NullPointerException for a null parent before any state changes. A null callback is
     * accepted and selects mode 0.
     */
    public void attach(ViewGroup parent, IRecorderCallBack callback) {
        if (null == parent) {
            throw new NullPointerException("RecorderCore got null parent.");
        }
        this.callBack = callback;
        container = parent;
        // Clears the container first so only the new preview view is left in it.
        container.removeAllViews();
        // The mode is chosen by callback type even when no preview view could be created. It is
        // set first because the preview view's Recorder takes it.
        if (callback instanceof IRecorderExtSourceCallBack) {
            this.mode = 3;
        } else {
            this.mode = 0;
        }
        createPreview(parent.getContext());
        // If permissions were missing the container stays empty, and the callback has already
        // received onPermissionFailed.
        if (previewView != null)
            container.addView(previewView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Unlike reset, this keeps mode, callbacks, settings and any external source; it only drops
     * the view, the RecorderCore resources and the music clips.
     */
    public void release() {
        if (previewView != null) {
            container.removeView(previewView);
            previewView.release();
            previewView = null;

        }
        RecorderCore.clearAllResource(false);
        if (musicController != null)
            musicController.clear();
    }

    /**
     * Returns false when there is no view, so the caller knows the runnable will not run.
     */
    public boolean post(Runnable runnable) {
        if (previewView != null) {
            previewView.enqueue(runnable);
            return true;
        }
        return false;
    }

    public void setInfoCallBack(IRecorderInfoCallBack infoCallBack) {
        this.infoCallBack = infoCallBack;
    }

    /**
     * Runs on the caller's thread, not through the handler.
     */
    void notifyInfo(int what, int extra, Object obj) {
        if (infoCallBack != null)
            infoCallBack.onInfo(what, extra, obj);
    }

    public void setZoom(int value) {
        if (previewView != null)
            previewView.setZoom(value);
    }

    public boolean isBeautifyOn() {
        if (previewView != null)
            return previewView.isBeautifyOn();
        return false;
    }

    public int getCameraId() {
        if (previewView != null)
            return previewView.getCameraId();
        return -1;
    }

    /**
     * Stored in the config as well, so the value reaches a view created later when notifyPrepared
     * re-applies it.
     */
    public void setBeautifyEnabled(boolean enabled) {
        getConfig().setEnableBeautify(enabled);
        if (previewView != null) {
            previewView.setBeautyEnabled(enabled);
        }
    }

    public boolean isBeautifyEnabled() {
        return getConfig().isEnableBeautify();
    }

    /**
     * Not stored, so it reaches only a view that already exists.
     */
    public void setSkinBeauty(final VisualFilterConfig.SkinBeauty skinBeauty) {
        if (previewView != null) {
            previewView.setSkinBeauty(skinBeauty);
        }
    }


    /**
     * Result comes from the CoreUtils API-level check alone; no camera is queried.
     */
    public boolean supportsCamera2() {
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public void setZoomHandler(ICameraZoomHandler cameraZoomHandler) {
        if (previewView != null) {
            previewView.setZoomHandler(cameraZoomHandler);
        }
    }

    public boolean isFlashSupported() {
        if (previewView != null) {
            return previewView.isFlashSupported();
        }
        return false;
    }

    public boolean isFocusing() {
        if (previewView != null) {
            return previewView.isFocusing();
        }
        return false;
    }

    public boolean setTorch(boolean setOn) {
        if (previewView != null) {
            return previewView.setTorch(setOn);
        }
        return false;
    }

    /**
     * Any case of "none" clears the filter, so "NONE" becomes null; other paths are passed on
     * unchanged.
     */
    public void setFilter(String path) {
        setMediaPath("none".equalsIgnoreCase(path) ? null : path);
    }

    /**
     * Clamps to 0..1: -0.5 becomes 0, 1.7 becomes 1.0 and 0.4 stays 0.4.
     */
    public void setBeautifyLevel(float level) {
        level = Math.max(0, level);
        level = Math.min(level, 1.0f);
        this.beautifyLevel = level;
        if (previewView != null) {
            previewView.setBeautyStrength(this.beautifyLevel);
        }
    }

    public float getBeautifyLevel() {
        return beautifyLevel;
    }

    public void setMediaPath(String path) {
        mediaPath = path;
        if (previewView != null) {
            previewView.setFilterPath(path);
        }
    }


    public void setFocusArea(int x, int y, double zoom) {
        if (previewView != null) {
            previewView.setFocusArea(x, y, zoom);
        }

    }

    public MediaObject getMediaObject() {
        if (previewView != null)
            return previewView.getCameraMedia();
        return null;
    }

    /**
     * Returns false only for an empty key. Any non-empty key returns true, whatever
     * AlvaZaAuth.init or LiveUtils do, and an empty secret is stored as given.
     */
    private boolean initAuth(String key, String secret) {
        // An empty key returns false before AlvaZaAuth.init is reached.
        if (TextUtils.isEmpty(key)) {
            Log.e("RecorderCore", "appkey or appSecret is null");
            return false;
        } else {
            if (!TextUtils.isEmpty(secret)) {
                // Only the first 32 characters are kept for LiveUtils, so a 40-character secret
                // becomes its first 32. AlvaZaAuth.init still receives the argument as passed.
                if (secret.length() > 32) {
                    this.secret = secret.substring(0, 32);
                } else {
                    this.secret = secret;
                }
            } else {
                this.secret = secret;
            }
        }
        AlvaZaAuth.init(appContext, key, secret, licenseKey);
        try {
            // The class lookup tests whether OkHttp is on the classpath: when it is missing, the
            // exception lands in the empty catch and LiveUtils.initApp is skipped; an exception
            // from initApp itself is dropped too.
            String recorderClassName = "okhttp3.OkHttpClient";
            Class.forName(recorderClassName);
            LiveUtils.initApp(appContext, key, this.secret);
        } catch (Exception e) {
        }
        return true;
    }

    public void setCustomClass(Class<?> clazz) {
        osdBuilder = null;
        customClass = clazz;
    }

    public void setOsdBuilder(OSDBuilder builder) {
        customClass = null;
        osdBuilder = builder;
    }

    /**
     * Needs both an overlay source and a view; hasOverlay below ignores the view.
     */
    public boolean hasCustomTarget() {
        if ((customClass != null) && (previewView != null))
            return true;
        return ((osdBuilder != null) && (previewView != null));
    }

    public boolean hasOverlay() {
        if (customClass != null)
            return true;
        return ((osdBuilder != null));
    }

    /**
     * A null config is ignored. Video and audio values are read from a fresh RecorderConfigData
     * holding only this config, not from the stored one that applyChange has just merged into. The
     * video setup stored by applyChange is then replaced by the one applyVideoConfig builds.
     */
    public void applyConfig(RecorderConfig config) {
        if (config != null) { // apply change
            RecorderConfigData data = new RecorderConfigData();
            getConfig().applyChange(config);
            data.applyChange(config);
            VideoConfig2 videoConfig = data.getVideoConfiguration();
            applyVideoConfig(videoConfig.getVideoWidth(), videoConfig.getVideoHeight(), videoConfig.getFrameRate(),
                    videoConfig.getBitrate(), config.isEnableHW(), config.getKeyFrameTime());
            getConfig().setEnableFront(config.isEnableFront());
            getConfig().setEnableBeautify(config.isEnableBeautify());
            getConfig().setEnableFrontMirror(config.isEnableFrontMirror());
            getConfig().setEnableAutoFocus(config.isEnableAutoFocus());
            getConfig().setEnableAutoFocusRecording(config.isEnableAutoFocusRecording());
            AudioConfig audioConfig = data.getAudioConfig();
            getConfig().setAudioEncodingParameters(audioConfig.getChannels(), audioConfig.getSampleRate(),
                    audioConfig.getBitrate());
        }
    }

    /**
     * Frame rate is capped at 30, so 60 becomes 30 and 24 stays. On Jelly Bean MR2 or later a
     * non-square size previews at 1280x720 on KitKat or later, else 640x480, and a square size
     * always previews at 640x480; the output keeps width by height, so 720x1280 on KitKat previews
     * 1280x720 and records 720x1280. On older levels both preview and output are 640x480, whatever
     * size was asked for.
     */
    private void applyVideoConfig(int width, int height, int frame, int bitrate, boolean hw, int keyFrameTime) {
        VideoConfig2 videoConfig = new VideoConfig2();
        videoConfig.setFrameRate(Math.min(30, frame));
        videoConfig.setBitrate(bitrate);
        videoConfig.setKeyFrameInterval(keyFrameTime);
        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (height != width)
                if (CoreUtils.hasKitKat())
                    videoConfig.setPreviewSize(1280, 720);
                else
                    videoConfig.setPreviewSize(640, 480);
            else
                videoConfig.setPreviewSize(640, 480);
            videoConfig.setVideoSize(width, height);
        } else {
            videoConfig.setPreviewSize(640, 480);
            videoConfig.setVideoSize(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight());
        }
        configData.setVideoConfiguration(videoConfig);
        // Uses configData's key frame time, not the keyFrameTime parameter. A value of 0 on a
        // device without all-key-frame support turns hardware encoding off; otherwise it needs
        // both Jelly Bean MR2 and the hw flag.
        if ((0 == configData.getKeyFrameTime()) && !DeviceSupportUtils.checkSupportAllKeyFrame())
            configData.setEnableHW(false);
        else
            configData.setEnableHW(CoreUtils.hasJELLY_BEAN_MR2() && hw);
    }

    /**
     * Returns the view's recorder state only while the preview is ready and not active, else -28;
     * getCameraStatus is the opposite case, so at most one of them returns the view's state at a
     * time.
     */
    public int getRecordStatus() {
        if (previewView != null && previewView.isPreviewReady() && !previewView.isRecordingActive())
            return previewView.getRecorderState();
        else
            return -28;
    }

    public int getCameraStatus() {
        if (previewView != null && previewView.isPreviewReady() && previewView.isRecordingActive())
            return previewView.getRecorderState();
        return -1;

    }

    /**
     * Delivered on the main looper, with callBack checked again when the runnable runs.
     */
    void notifyRecordFailed(final int what, final String msg) {
        if (callBack == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callBack) {
                    callBack.onRecordFailed(what, msg);
                }
            }
        });
    }

    /**
     * While recording is possible this only marks the request pending, and notifyRecordEnd later
     * calls it again. Otherwise the delay drops to 0 at once and the view is told to clear it.
     */
    public void resumePending() {
        if (canRecord()) {
            pending = true;
        } else {
            delayMillis = 0L;
            if (previewView != null) {
                previewView.clearFrameDelay();
            }
        }
    }

    /**
     * Seconds are turned into milliseconds and cut to a whole number: 0.25 gives 250, and 0.0004
     * gives 0, which takes the zero path through resumePending. Returns this so calls can be
     * chained.
     */
    public RecorderFacade setFrameDelay(float second) {
        delayMillis = (long) (second * 1000f);
        if (delayMillis == 0)
            resumePending();
        else {
            if (previewView != null) {
                previewView.updateFrameDelay();
            }
        }
        return this;
    }

    public long getDelayMillis() {
        return delayMillis;
    }

    /**
     * Speed is clamped to 0.1..10, so 20 becomes 10 and 0 becomes 0.1. The view path is taken in
     * mode 0, or in mode 3 when a view exists; mode 2 goes to the external source and any other
     * mode does nothing. A RecordException goes to the callback and ErrorReporter, and any other
     * exception only to ErrorReporter.
     */
    public void addMusicClip(String pathName, String desc, double speed) {
        speed = Math.max(0.1, Math.min(10, speed));
        if ((mode != 0) && ((mode != 3) || (previewView == null))) {
            if (mode == 2) {
                if (externalSource != null)
                    try {
                        externalSource.addMusic(pathName, desc, speed);
                    } catch (RecordException e) {
                        if (callBack != null)
                            notifyRecordFailed(e.getCode(), e.getMessage());
                    }
            }
            return;
        }
        try {
            // Only the view path turns a null description into ""; the external source gets it as
            // passed.
            if (desc == null)
                desc = "";
            // Binds the music controller to the view's current audio source before the clip is
            // added.
            setAudioEnabled(audioEnabled);
            previewView.addMusic(pathName, desc, speed);
        } catch (RecordException e) {
            notifyRecordFailed(e.getCode(), e.getMessage());
            ErrorReporter.report(e);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Uses the same mode routing as addMusicClip; in modes 0 and 3 it also needs canRecord to be
     * true.
     */
    public boolean isRecordStarted() {
        if ((mode != 0) && ((mode != 3) || (previewView == null))) {
            if (mode == 2) {
                if (externalSource != null)
                    return externalSource.isRecording();
            }
            return false;
        }
        if (canRecord())
            return previewView.isRecording();
        return false;
    }

    public void setMirrored(boolean mirrored) {
        if (previewView != null)
            previewView.setMirror(mirrored);
    }

    public boolean isRecorderReady() {
        if (previewView != null)
            return previewView.isRecorderReady();
        return false;
    }

    public void autoFocus(int x, int y, AutoFocusCallback callback) {
        if (previewView != null) {
            previewView.focusAt(false, x, y, callback);
        }
    }

    /**
     * Clears mode, callbacks, delay, filter path, beautify level, overlay, external source, view
     * and container. It keeps configData, audioEnabled, recordAllowed, musicFilter, filterType,
     * the loaded assets and the init values. Any exception is printed and the gc request still
     * runs.
     */
    public void reset() {
        try {
            mode = -1;
            // Drops queued status messages and posted callbacks so none of them run after the
            // reset.
            handler.removeCallbacksAndMessages(null);
            musicController = null;
            delayMillis = 0;
            pending = false;
            mediaPath = null;
            beautifyLevel = 1.0f;
            previewCallBack = null;
            // Runs while the view still exists, so the view is told to turn its filter off before
            // it is released.
            setTextureCallBack(null);
            infoCallBack = null;
            callBack = null;
            if (externalSource != null) {
                externalSource.release();
                externalSource = null;
            }
            if (previewView != null) {
                // Empties the view's own queue before release so work queued there does not run
                // afterwards.
                if (previewView.getHandler() != null) {
                    previewView.getHandler().removeCallbacksAndMessages(null);
                }
                previewView.release();
                previewView = null;
            }
            customClass = null;
            osdBuilder = null;
            if (container != null) {
                container.removeAllViews();
                container = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Quality is fixed at 100. If a picture is already being taken, -7 is sent through
     * notifyScreenShot, which reaches only an IRecorderCallBackShot callback.
     */
    public boolean shoot(boolean focus, String path, int saveWidth, int saveHeight, int rotate) {
        if (null != previewView) {
            if (previewView.isPictureInProgress()) {
                notifyScreenShot(-7, "shooting...");
                return false;
            } else
                return previewView.requestShotToFile(focus, path, saveWidth, saveHeight, 100, rotate);
        }
        return false;
    }

    /**
     * Here the listener gets the -7 failure directly on the caller's thread, and true means only
     * that the request was passed to the view.
     */
    public boolean shoot(boolean focus, ShotPictureCallBack listener) {
        if (null != previewView && listener != null) {
            if (previewView.isPictureInProgress()) {
                listener.onShotFailed(-7, "shooting...");
                return false;
            } else
                previewView.requestShotCallback(focus, listener);
            return true;
        }
        return false;
    }

    /**
     * Posted even when there is no callback; the type and null checks happen when it runs.
     */
    void notifyScreenShot(final int code, final String path) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callBack && callBack instanceof IRecorderCallBackShot) {
                    ((IRecorderCallBackShot) callBack).onScreenShot(code, path);
                }
            }
        });
    }

    /**
     * Used only by getCustomSource, which has no surface texture to pass.
     */
    private void notifyStarted(final int status, String path) {
        notifyPrepared(status, path, null);
    }

    void notifyPrepared(final int status, final String path, final SurfaceTexture surfaceTexture) {
        // The stored media path, beautify switch and beautify level are re-applied so values set
        // before the view was ready reach it.
        setMediaPath(mediaPath);
        setBeautifyEnabled(isBeautifyEnabled());
        setBeautifyLevel(beautifyLevel);
        // An IRecorderExtSourceCallBack also receives the surface texture; any other callback gets
        // only status and path.
        if (null != callBack && null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callBack) {
                        if (callBack instanceof IRecorderExtSourceCallBack)
                            ((IRecorderExtSourceCallBack) callBack).onPrepared(status, path, surfaceTexture);
                        else
                            callBack.onPrepared(status, path);
                    }
                }
            });
        }
    }

    void notifyCamera(final int what, final String msg) {
        if (null != callBack && null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callBack) {
                        callBack.onCamera(what, msg);
                    }
                }
            });
        }
    }

    /**
     * Runs on the main looper. Message 1 carries status in arg1 and progress in arg2 from
     * sendRecordStatus, and 0 is passed as the third value.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1 && callBack != null)
                callBack.onGetRecordStatus(msg.arg1, msg.arg2, 0);
            return false;
        }
    });

    public boolean isPreviewing() {
        return previewView != null && previewView.isRecordingActive();
    }

    /**
     * Can be called from any thread; onGetRecordStatus is then delivered on the main thread.
     */
    void sendRecordStatus(int status, int progress) {
        handler.obtainMessage(1, status, progress).sendToTarget();
    }

    /**
     * The flag is only stored; when a view exists, the music controller (created if needed) is
     * bound to the view's audio source.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        if (previewView != null)
            getMusicController().setAudioSource(previewView.getAudioSource());
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    public void setPreviewCallBack(IRecorderPreivewCallBack cb) {
        previewCallBack = cb;
    }

    /**
     * A non-null callback turns the view's filter on and null turns it off.
     */
    public void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        this.textureCallBack = textureCallBack;
        setTextureReady(this.textureCallBack != null);
    }

    public boolean hasTextureCallBack() {
        return textureCallBack != null;
    }

    private void setTextureReady(boolean enable) {
        if (previewView != null)
            previewView.setFilterEnabled(enable);
    }

    public int encryptVideo(String path) {
        return Recorder.apiRDVideoEncypt(path);
    }

    public int isVideoEncrypted(String path) {
        return Recorder.apiIsRDEncyptVideo(path);
    }

    /**
     * Calls onRecordBegin at once on the caller's thread, while startRecordNotify posts it through
     * the view.
     */
    void notifyRecordBegin(final int what, final String path) {
        if (null != callBack && null != previewView) {
            callBack.onRecordBegin(what, path);
        }
    }

    void startRecordNotify(final int what, final String path) {
        if (null != callBack && null != previewView) {
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callBack) {
                        callBack.onRecordBegin(what, path);
                    }
                }
            });
            // A value of 1 or more also asks the view to reset.
            if (what >= 1)
                previewView.requestReset();
        }
    }

    void notifyRecordEnd(final int result, final String path) {
        if (null != callBack && null != previewView) {
            previewView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != callBack) {
                        callBack.onRecordEnd(result, path);
                    }
                }
            });
        }
        // Runs even without a callback or view, so a pending request is always handled again when
        // a recording ends.
        if (pending) {
            pending = false;
            resumePending();
        }
    }

    public void setRecordAllowed(boolean allowed) {
        recordAllowed = allowed;
    }

    boolean isRecordAllowed() {
        return recordAllowed;
    }

    /**
     * Returns 0 when there is no view or it has no camera parameters; getMaxExposure does the
     * same.
     */
    public int getMinExposure() {
        if (previewView != null && previewView.getCameraParameters() != null) {
            return previewView.getCameraParameters().getMinExposureCompensation();
        }
        return 0;
    }

    public int getMaxExposure() {
        if (previewView != null && previewView.getCameraParameters() != null) {
            return previewView.getCameraParameters().getMaxExposureCompensation();
        }
        return 0;
    }

    /**
     * The value is stored first, so getExposure returns it even without a view, and this then
     * returns true.
     */
    public boolean setExposure(int value) {
        getConfig().setExposureCompensation(value);
        if (previewView != null) {
            return CameraParamUtil.setExposure(previewView.getCamera(), value);
        }
        return true;
    }

    public int getExposure() {
        return getConfig().getExposureCompensation();
    }

    /**
     * Allowed only from mode -1 or 2; any other mode gets onPrepared with -202 and null. The first
     * call switches to mode 2 and the finally block sends status 1 after the source is built,
     * while later calls return the same source with no notice.
     */
    public IRecorderSourceCustom getCustomSource(Context context) {
        if ((mode != -1) && mode != 2) {
            notifyStarted(-202, null);
            return null;
        }
        boolean notifyStart = (mode == -1);
        mode = 2;
        try {
            if (externalSource == null) {
                externalSource = new ExternalSource(context);
            }
            return externalSource;
        } finally {
            if (notifyStart) {
                notifyStarted(1, null);
            }
        }

    }

    /**
     * Lazily creates the single instance on first use.
     */
    public static RecorderFacade getInstance() {
        if (instance == null) {
            instance = new RecorderFacade();
        }

        return instance;
    }

    MusicFilterType getMusicFilter() {
        return musicFilter;
    }

    public void setMusicFilter(MusicFilterType musicFilter) {
        this.musicFilter = musicFilter;
        if (previewView != null)
            previewView.applyFilters();
    }

    /**
     * Always returns true; the view re-reads the value through getFilterType.
     */
    public boolean setFilterType(int filterType) {
        this.filterType = filterType;
        if (previewView != null)
            previewView.applyFilters();
        return true;
    }

    int getFilterType() {
        return this.filterType;
    }

    /**
     * Registers an asset or file path and returns its id, or null if it cannot be read.
     */
    public String loadAsset(Context context, final String path) {
        String tempId = null;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // A path seen before returns its old id without being opened again.
        if (!TextUtils.isEmpty(assetHashMap.get(path.hashCode()))) {
            return assetHashMap.get(path.hashCode());
        }
        InputStream stream = null;
        try {
            if (path.startsWith("asset://")
                    && context != null) {
                String name = path.startsWith("asset:///") ? path
                        .replace("asset:///", "") : path
                        .replace("asset://", "");
                stream = context.getAssets().open(name);

            } else
                stream = new FileInputStream(path);
            // A stream that reports no bytes, such as an empty file, gets no id and null is
            // returned.
            if (stream.available() > 0) {
                // Ids count up from 111 and are never handed out twice, not even after an unload:
                // the first asset gets "111" and the second "112". clearAssets starts them again.
                tempId = String.valueOf(nextAssetId++);
                assetIdMap.put(tempId, path);
                assetHashMap.put(path.hashCode(), tempId);
            } else {
                tempId = null;
            }

        } catch (FileNotFoundException e) {
            tempId = null;
        } catch (IOException e) {
            tempId = null;
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                }
        }
        return tempId;
    }

    /**
     * Returns true only when the path is registered. Its id is removed but not given out again,
     * since nextAssetId does not move back.
     */
    public boolean unloadAsset(String path) {
        if (!TextUtils.isEmpty(path) && assetIdMap.containsValue(path)) {
            String id = assetHashMap.get(path.hashCode());
            assetIdMap.remove(id);
            assetHashMap.remove(path.hashCode());
            return true;
        }
        return false;
    }

    /**
     * After this the next loaded asset gets "111" again.
     */
    public boolean clearAssets() {
        assetIdMap.clear();
        assetHashMap.clear();
        nextAssetId = 111;
        return true;
    }

    /**
     * These effect methods pass the call to the view; without one, the create methods return null
     * and the add methods return false.
     */
    public RecorderAEFragmentCtrl createAEFragment(AEFragmentInfo oAEFragmentInfo,
                                                   RecorderAEFragmentCtrl.Parameters oCtrlParam) {
        if (previewView != null) {
            return previewView.startAEFragment(oAEFragmentInfo, oCtrlParam);
        }
        return null;
    }

    public boolean addAEFragment(AEFragmentInfo oAEFragmentInfo) {
        if (previewView != null) {
            return previewView.applyAEFragment(oAEFragmentInfo);
        }
        return false;
    }

    public boolean finishAEFragment(boolean keep) {
        if (previewView != null)
            return previewView.finishAEFragment(keep);
        return false;
    }

    public RecorderMediaObjectCtrl createMediaObjectCtrl(MediaObject oMediaObject, boolean useObject) {
        if (previewView != null) {
            return previewView.startMediaObject(oMediaObject, useObject);
        }
        return null;
    }

    public boolean addMediaObject(MediaObject oMediaObject) {
        if (previewView != null) {
            return previewView.applyMediaObject(oMediaObject);
        }
        return false;
    }

    public boolean isReady() {
        if (previewView != null)
            return previewView.isReady();
        return false;
    }

    public RecorderBlendEffectCtrl createBlendEffectCtrl(BlendEffectObject oObject) {
        if (previewView != null) {
            return previewView.startBlendEffect(oObject);
        }
        return null;
    }

    public boolean addBlendEffect(BlendEffectObject oBlendEffectObject) {
        if (previewView != null) {
            return previewView.applyBlendEffect(oBlendEffectObject);
        }
        return false;
    }

    public boolean isPaused() {
        if (previewView != null)
            return previewView.isPaused();
        return false;
    }

    public RecorderFilterEffectCtrl createFilterEffectCtrl(EffectInfo oInfo) {
        if (previewView != null) {
            // The view receives 0 as its second argument on every call from here.
            return previewView.startFilterEffect(oInfo, 0);
        }
        return null;
    }

    public boolean addFilterEffect(EffectInfo oInfo) {
        if (previewView != null) {
            return previewView.applyFilterEffect(oInfo);
        }
        return false;
    }

    public boolean isFaceDetectActive() {
        if (previewView != null)
            return previewView.isFaceDetectOn();
        return false;
    }

    /**
     * Created on first use and set to null by reset without being cleared; release clears it but
     * keeps it.
     */
    public MusicController getMusicController() {
        if (musicController == null)
            musicController = new MusicController();
        return musicController;
    }

    public boolean setMusic(Music music) {

        return getMusicController().setMusic(music);
    }

    public boolean addMusic(Music music) {
        return getMusicController().addMusic(music);
    }

    public boolean hasMusic() {
        return getMusicController().hasMusic();
    }

    public List<String> getPreviewSizes() {
        return null;
    }

    /**
     * Size with value equality; equal pairs share a hash, for example 1280x720 gives 1280 * 32713
     * + 720 = 41873360.
     */
    public static class SizePair {
        public int width;
        public int height;

        public SizePair(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SizePair)) {
                return false;
            }

            SizePair size = (SizePair) obj;
            return width == size.width && height == size.height;
        }

        @Override
        public int hashCode() {
            return width * 32713 + height;
        }
    }

    public boolean isFaceDetect() {
        if (previewView != null) {

            return previewView.isFaceDetectEnabled();
        }
        return false;
    }

    public void resetFocus() {
        if (previewView != null)
            previewView.autoFocusCenter();

    }

    public RecorderConfig getRecorderConfig() {
        return getConfig();
    }

    public VideoConfig2 getVideoConfig() {
        return getConfig().getVideoConfiguration();
    }

    /**
     * Milliseconds recorded so far, 0 when not recording.
     */
    public long getRecordTime() {
        if (previewView != null)
            return previewView.getRecordTime();
        return 0;
    }

    /**
     * Always audio plus video.
     */
    RecordMode getRecordMode() {
        return RecordMode.AUDIO_VIDEO;
    }

    RecorderConfigData getConfig() {
        if (configData == null) {
            configData = new RecorderConfigData();
        }
        return configData;
    }

    /**
     * Modes 0 and 3 need a ready preview view, and mode 2 needs a ready external source; every
     * other case, mode -1 included, gives false.
     */
    public boolean canRecord() {
        if (((mode == 0) || (mode == 3)) && previewView != null) {
            return previewView.isPreviewReady();
        }
        if (mode == 2 && externalSource != null) {
            return externalSource.isReady();
        }
        return false;
    }

}
