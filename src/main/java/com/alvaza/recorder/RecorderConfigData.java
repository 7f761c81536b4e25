/*
 * Keeps the user's RecorderConfig values and derives from them the VideoConfig2 and AudioConfig
 * that the pipeline reads through the facade. applyChange copies the settings from a caller's
 * config, and rebuild then replaces both derived objects. setAudioEncodingParameters is overridden
 * so that any change of audio values also replaces the AudioConfig. Width and height reads go to
 * the derived video configuration rather than the raw fields, and the remaining flags are fixed
 * values or come from the facade.
 */
package com.alvaza.recorder;

import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.recorder.modal.AudioConfig;
import com.alvaza.recorder.modal.VideoConfig2;

/**
 * The facade's working configuration: the user's settings plus the video and audio
 * configurations the camera, renderer and encoder read.
 */
class RecorderConfigData extends RecorderConfig {
    private VideoConfig2 videoConfiguration = new VideoConfig2();
    private AudioConfig audioConfig = new AudioConfig();
    private int exposureCompensation;

    RecorderConfigData() {
        // The video size must not be 0x0: its aspect ratio scales the preview renderer.
        rebuild();
    }

    /**
     * Takes the user's settings and rebuilds the video and audio configurations from them.
     */
    void applyChange(RecorderConfig config) {
        // Copies setting by setting. Exposure compensation is not among them and keeps its value
        // across changes.
        videoWidth = config.getVideoWidth();
        videoHeight = config.getVideoHeight();
        frameRate = config.getVideoFrameRate();
        bitrate = config.getVideoBitrate();
        keyFrameTime = config.getKeyFrameTime();
        enableHW = config.isEnableHW();
        enableFront = config.isEnableFront();
        enableBeautify = config.isEnableBeautify();
        enableFrontMirror = config.isEnableFrontMirror();
        enableAutoFocus = config.isEnableAutoFocus();
        enableAutoFocusRecording = config.isEnableAutoFocusRecording();
        audioChannels = config.getAudioChannels();
        audioSampleRate = config.getAudioSampleRate();
        audioBitrate = config.getAudioBitrate();
        rebuild();
    }

    private void rebuild() {
        // A new VideoConfig2 is built and swapped in rather than editing the old one, so anyone
        // holding the previous object keeps its values.
        VideoConfig2 video = new VideoConfig2();
        video.setVideoSize(videoWidth, videoHeight);
        video.setFrameRate(frameRate);
        video.setBitrate(bitrate);
        video.setKeyFrameInterval(keyFrameTime);
        videoConfiguration = video;
        // The audio side is rebuilt through the overridden setter, which also stores the three
        // values in the base class.
        setAudioEncodingParameters(audioChannels, audioSampleRate, audioBitrate);
    }

    @Override
    public RecorderConfig setAudioEncodingParameters(int channels, int sampleRate, int bitrate) {
        // The base call keeps the plain fields in step. The new AudioConfig starts from
        // setDefaults and then takes the three values over those defaults.
        super.setAudioEncodingParameters(channels, sampleRate, bitrate);
        AudioConfig audio = new AudioConfig();
        audio.setDefaults();
        audio.setChannels(channels);
        audio.setSampleRate(sampleRate);
        audio.setBitrate(bitrate);
        // Replaced rather than edited, as with the video configuration.
        audioConfig = audio;
        return this;
    }

    VideoConfig2 getVideoConfiguration() {
        return videoConfiguration;
    }

    void setVideoConfiguration(VideoConfig2 videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
    }

    AudioConfig getAudioConfig() {
        return audioConfig;
    }

    @Override
    public int getVideoWidth() {
        // Answers from the derived video configuration, not from the videoWidth field. Height
        // below works the same way.
        return videoConfiguration.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return videoConfiguration.getVideoHeight();
    }

    float getAspectRatio() {
        return videoConfiguration.getAspectRatio();
    }

    int getCameraPreviewWidth() {
        return videoConfiguration.getPreviewWidth();
    }

    int getCameraPreviewHeight() {
        return videoConfiguration.getPreviewHeight();
    }

    void setExposureCompensation(int value) {
        exposureCompensation = value;
    }

    int getExposureCompensation() {
        return exposureCompensation;
    }

    /**
     * Longest side of the preview renderer.
     */
    int getMaxSize() {
        // A fixed bound that does not depend on the configured video size.
        return 1920;
    }

    boolean isEnableSimulateRecord() {
        return false;
    }

    /**
     * The camera is told that video will be recorded while the facade allows recording.
     */
    boolean isEnableRecordingHint() {
        // Asks the facade on each call, so the answer follows the current allow state.
        return RecorderFacade.getInstance().isRecordAllowed();
    }

    boolean isToggleVideoStabilization() {
        return false;
    }

    boolean isEnableLowPreview() {
        return false;
    }

    boolean isEnableCameraAutoClip() {
        return false;
    }
}
