/*
 * Wraps a native encoder context and keeps the Java-side state around it. prepareRecord opens the
 * output with the facade's video values and marks the recording started. startAudioEncoder starts
 * the audio side with the facade's audio values, and audioEncodeAndTransmit feeds PCM chunks in.
 * stop finishes or drops the file once, reporting to the stop callback and to the facade. release
 * drops any open recording before freeing the native context.
 */
package com.alvaza.recorder;

import android.content.Context;
import android.opengl.EGLContext;

import java.util.Arrays;

import com.alvaza.internal.editor.SurfaceRenderer;
import com.alvaza.models.MusicFilterType;

/**
 * The encoder and muxer of a recording (native): video from the preview renderer's frames,
 * audio from the PCM handed in. Reports begin and end through RecorderFacade.
 */
class Recorder {

    interface StopCallback {
        void onStopped(int code, String msg);
    }

    // read and written by native code
    @SuppressWarnings("unused")
    private long m_lNativeContext;
    private final int sourceType;
    private StopCallback stopCallback;
    private SurfaceRenderer renderer;
    private EGLContext sharedContext;
    private String path;
    private boolean started;
    private boolean audioEnabled;
    private boolean audioError;
    private boolean audioActive;
    private boolean mute;
    private int orientation;
    private int recordMode;
    private MusicFilterType musicFilter;
    private int filterType = -1;

    Recorder(Context context, int sourceType) {
        this.sourceType = sourceType;
        // Called in the constructor, so it runs before any other native method on this object.
        native_setup(sourceType);
    }

    void setStopCallback(StopCallback callback) {
        stopCallback = callback;
    }

    void setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    void setSharedContext(EGLContext context) {
        sharedContext = context;
    }

    /**
     * The preview surface is gone: frames stop reaching the encoder.
     */
    void uninitializeTransmit() {
        renderer = null;
        sharedContext = null;
    }

    void prepareRecord(String file, String note, double duration) throws RecordException {
        // The video values come from the facade's configuration at the time of the call. A
        // negative result becomes the exception's code.
        int ret = native_prepare(file, note, duration, RecorderFacade.getInstance().getConfig().getVideoConfiguration().getValues());
        if (ret < 0) {
            throw new RecordException(ret, "Recorder prepare failed: " + file);
        }
        // path and started are set only after a successful prepare, so after a failed prepare stop
        // returns false and reports nothing.
        path = file;
        started = true;
        RecorderFacade.getInstance().startRecordNotify(1, path);
    }

    void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    int getRotation() {
        return orientation;
    }

    /**
     * @param save false drops the recording
     */
    boolean stop(boolean save) {
        // Only the first stop after a prepare reaches native_stop and the reports. Later calls
        // return false.
        if (!started) {
            return false;
        }
        // Cleared before the native call, so a repeated stop made while the callbacks run returns
        // false at once.
        started = false;
        int ret = native_stop(save);
        if (stopCallback != null) {
            stopCallback.onStopped(ret, path);
        }
        // Example: a saved stop with result 0 reports 1, and a dropped stop with result 0 reports
        // 0. A negative result is passed on unchanged.
        RecorderFacade.getInstance().notifyRecordEnd(ret >= 0 && save ? 1 : ret, path);
        // The return value says only whether the native stop succeeded, whatever save was.
        return ret >= 0;
    }

    int getState() {
        return native_getState();
    }

    void setAudioError(boolean error) {
        audioError = error;
    }

    void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    void startAudioEncoder() throws RecordException {
        if (!audioEnabled || audioError) {
            // Code -3 when audio is switched off or an audio error was flagged. In that case the
            // native encoder is not called.
            throw new RecordException(-3, "Audio disabled");
        }
        int ret = native_startAudio(RecorderFacade.getInstance().getConfig().getAudioConfig().getValues());
        if (ret < 0) {
            throw new RecordException(ret, "Audio encoder start failed");
        }
    }

    void setAudioActive(boolean active) {
        audioActive = active;
    }

    /**
     * @return the samples taken, 0 or less on failure
     */
    int audioEncodeAndTransmit(short[] data, int length) {
        if (mute) {
            // Muting zeroes the first length samples of the caller's own array in place. The
            // encoder still receives the samples, all silent.
            Arrays.fill(data, 0, length, (short) 0);
        }
        return native_encodeAudio(data, length);
    }

    boolean isStarted() {
        return started;
    }

    boolean isBusy() {
        return native_isBusy();
    }

    boolean isRecording() {
        return started;
    }

    boolean isReady() {
        // Ready means the native code has stored a non-zero context value.
        return m_lNativeContext != 0;
    }

    void setMusicFilter(MusicFilterType musicFilter, int filterType) {
        this.musicFilter = musicFilter;
        this.filterType = filterType;
    }

    void setMute(boolean mute) {
        this.mute = mute;
    }

    void setRecordMode(int mode) {
        recordMode = mode;
    }

    void release() {
        if (started) {
            // An open recording is dropped, not saved, before the native context is freed.
            stop(false);
        }
        native_release();
    }

    static native void native_init();

    static native int apiRDVideoEncypt(String path);

    static native int apiIsRDEncyptVideo(String path);

    private native void native_setup(int sourceType);

    private native int native_prepare(String file, String note, double duration, int[] videoConfig);

    private native int native_startAudio(int[] audioConfig);

    private native int native_encodeAudio(short[] data, int length);

    private native int native_stop(boolean save);

    private native int native_getState();

    private native boolean native_isBusy();

    private native void native_release();
}
