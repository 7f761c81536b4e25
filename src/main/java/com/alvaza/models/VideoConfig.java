/*
 * Collects export settings (size, frame rate, bit rate, aspect ratio, encoder choice) and turns
 * size, frame rate and bit rate into an engine VideoConfig2 on demand. Unset values keep
 * sentinels: zero for size and frame rate, -1 for bit rate and 0 for aspect ratio.
 * getVideoConfiguration passes on only values that differ from these.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.modal.MediaInfo;
import com.alvaza.internal.editor.modal.VideoConfig2;

/**
 * 视频配置
 * Output settings of an export, also filled with the values of a probed media file.
 */
public class VideoConfig {
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoFrameRate;
    // -1: not set, the engine default is used.
    private int mVideoEncodingBitRate = -1;
    // 0: follow the content (or the video size).
    private float mAspectRatio = 0f;
    private boolean mCalcSquareSize = false;
    private boolean mEnableHWEncoder = true;
    private String mVideoDescription;
    private MediaInfo mAudioConfiguration;

    public VideoConfig() {
    }

    /**
     * 设置视频尺寸
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * 设置帧率
     */
    public void setVideoFrameRate(int frameRate) {
        mVideoFrameRate = frameRate;
    }

    /**
     * 设置码率（bps），-1为默认
     */
    public void setVideoEncodingBitRate(int bitRate) {
        mVideoEncodingBitRate = bitRate;
    }

    public int getVideoEncodingBitRate() {
        return mVideoEncodingBitRate;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public boolean isCalcSquareSize() {
        return mCalcSquareSize;
    }

    public boolean isEnableHWEncoder() {
        return mEnableHWEncoder;
    }

    public String getVideoDescription() {
        return mVideoDescription;
    }

    /**
     * @return the audio settings, null for the engine defaults
     * @hide
     */
    public MediaInfo getAudioConfiguration() {
        return mAudioConfiguration;
    }

    /**
     * The engine configuration: size, frame rate and bit rate, where set.
     *
     * @hide
     */
    public VideoConfig2 getVideoConfiguration() {
        // A new engine config is built on every call, so changes made to the result do not flow
        // back into this object.
        VideoConfig2 config = new VideoConfig2();
        // Both sides must be positive. For example, a size of 1280x0 sets neither the size nor the
        // target size, so a half-set size is never passed on.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            config.setSize(mVideoWidth, mVideoHeight);
            config.setTargetSize(mVideoWidth, mVideoHeight);
        }
        if (mVideoFrameRate > 0) {
            config.setFrameRate(mVideoFrameRate);
        }
        // Only exactly -1 means unset here; 0 or any other value is passed to the engine as the
        // bit rate.
        if (mVideoEncodingBitRate != -1) {
            config.setBitrate(mVideoEncodingBitRate);
        }
        return config;
    }
}
