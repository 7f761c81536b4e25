/*
 * Mutable set of recording options whose setters each store one value unchecked and return this,
 * so calls chain, as in new RecorderConfig().setVideoSize(720, 1280).setVideoFrameRate(25). The
 * defaults give a 720x1280 portrait video at 30 fps with hardware encoding on, mono 44100 Hz
 * audio, front mirroring on and autofocus on. Bitrate and key frame time have only getters here;
 * because they are protected, a subclass can change them.
 */
package com.alvaza.recorder.api;

/**
 * Recorder settings handed to RecorderFacade.applyConfig: output video size, frame rate, bitrate
 * and key frame time, audio encoding, and the camera options.
 */
public class RecorderConfig {
    protected int videoWidth = 720;
    protected int videoHeight = 1280;
    protected int frameRate = 30;
    /**
     * 2048 * 1024 = 2097152; this class has no setter for it.
     */
    protected int bitrate = 2048 * 1024;
    protected int keyFrameTime = 1;
    protected boolean enableHW = true;
    protected int audioChannels = 1;
    protected int audioSampleRate = 44100;
    /**
     * 65536 is 64 * 1024.
     */
    protected int audioBitrate = 65536;
    /**
     * Defaults to false, like enableBeautify and enableAutoFocusRecording.
     */
    protected boolean enableFront;
    protected boolean enableBeautify;
    protected boolean enableFrontMirror = true;
    protected boolean enableAutoFocus = true;
    /**
     * Off by default, unlike enableAutoFocus; the two flags are stored separately and neither one
     * sets the other.
     */
    protected boolean enableAutoFocusRecording;

    /**
     * Width and height are stored as given; no range check or orientation swap is made here.
     */
    public RecorderConfig setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        return this;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Stored as given; 0 or a negative value is not refused here.
     */
    public RecorderConfig setVideoFrameRate(int fps) {
        frameRate = fps;
        return this;
    }

    public int getVideoFrameRate() {
        return frameRate;
    }

    public int getVideoBitrate() {
        return bitrate;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public RecorderConfig setEnableHW(boolean enable) {
        enableHW = enable;
        return this;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    /**
     * All three are int, so passing them in the wrong order still compiles; the order is channels,
     * sample rate, bitrate.
     */
    public RecorderConfig setAudioEncodingParameters(int channels, int sampleRate, int bitrate) {
        audioChannels = channels;
        audioSampleRate = sampleRate;
        audioBitrate = bitrate;
        return this;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public RecorderConfig setEnableFront(boolean enable) {
        enableFront = enable;
        return this;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public RecorderConfig setEnableBeautify(boolean enable) {
        enableBeautify = enable;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setEnableFrontMirror(boolean enable) {
        enableFrontMirror = enable;
        return this;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public RecorderConfig setEnableAutoFocus(boolean enable) {
        enableAutoFocus = enable;
        return this;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public RecorderConfig setEnableAutoFocusRecording(boolean enable) {
        enableAutoFocusRecording = enable;
        return this;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }
}
