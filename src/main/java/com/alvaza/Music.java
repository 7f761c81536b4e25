package com.alvaza;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.models.MusicFilterType;

/**
 * 配乐
 * Times are in seconds. A range of 0..0 means the whole file (trim) or the whole timeline.
 */
public class Music {
    private String mMusicPath;
    private float mTrimStart = 0f;
    private float mTrimEnd = 0f;
    private float mTimelineStart = 0f;
    private float mTimelineEnd = 0f;
    private int mMixFactor = 100;
    private float mSpeed = 1.0f;
    private float mFadeInTime = 0f;
    private float mFadeOutTime = 0f;
    // Same defaults as a new AudioObject: channel mode 2, pan mode 0.
    private int mChannelSelected = 2;
    private int mChannelPlacement = 0;
    private MusicFilterType mMusicFilter;
    private float mPitch = 0.5f;
    private MusicFilterType.MusicReverbOption[] mEchoParam;
    private MusicFilterType.MusicReverbOption[] mReverbParam;
    private boolean mEnableRepeat = false;
    private AudioObject mAudioObject;

    public Music(String path) {
        mMusicPath = path;
    }

    public String getMusicPath() {
        return mMusicPath;
    }

    /**
     * 设置截取时间段
     *
     * @param start 开始时间（秒）
     * @param end   结束时间（秒）
     */
    public Music setTimeRange(float start, float end) {
        mTrimStart = start;
        mTrimEnd = end;
        return this;
    }

    public float getTrimStart() {
        return mTrimStart;
    }

    public float getTrimEnd() {
        return mTrimEnd;
    }

    /**
     * 设置在时间线上的位置
     *
     * @param start 开始时间（秒）
     * @param end   结束时间（秒）
     */
    public Music setTimelineRange(float start, float end) {
        mTimelineStart = start;
        mTimelineEnd = end;
        return this;
    }

    public float getTimelineStart() {
        return mTimelineStart;
    }

    public float getTimelineEnd() {
        return mTimelineEnd;
    }

    /**
     * 设置音量
     *
     * @param mixFactor 0-100
     */
    public Music setMixFactor(int mixFactor) {
        mMixFactor = mixFactor;
        return this;
    }

    public int getMixFactor() {
        return mMixFactor;
    }

    /**
     * 设置播放速度
     */
    public Music setSpeed(float speed) {
        mSpeed = speed;
        return this;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getFadeInTime() {
        return mFadeInTime;
    }

    public float getFadeOutTime() {
        return mFadeOutTime;
    }

    public int getChannelSelected() {
        return mChannelSelected;
    }

    public int getChannelPlacement() {
        return mChannelPlacement;
    }

    /**
     * 设置音效
     *
     * @param type  {@link MusicFilterType}
     * @param pitch 音调 0-1：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     */
    public Music setMusicFilter(MusicFilterType type, float pitch) {
        return setMusicFilter(type, pitch, null, null);
    }

    /**
     * 设置音效
     *
     * @param type        {@link MusicFilterType}
     * @param pitch       音调 0-1：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     * @param echoOption  回声：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     * @param reverbOption 混响：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     */
    public Music setMusicFilter(MusicFilterType type, float pitch,
                                MusicFilterType.MusicReverbOption[] echoOption,
                                MusicFilterType.MusicReverbOption[] reverbOption) {
        mMusicFilter = type;
        // As on MediaObject: the custom parameters change only for MUSIC_FILTER_CUSTOM.
        if (type == MusicFilterType.MUSIC_FILTER_CUSTOM) {
            mPitch = Math.min(1f, Math.max(0f, pitch));
            mEchoParam = echoOption;
            mReverbParam = reverbOption;
        }
        return this;
    }

    public MusicFilterType getMusicFilter() {
        return mMusicFilter;
    }

    public float getPitch() {
        return mPitch;
    }

    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return mEchoParam;
    }

    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return mReverbParam;
    }

    /**
     * 是否循环播放
     */
    public boolean isEnableRepeat() {
        return mEnableRepeat;
    }

    public void setEnableRepeat(boolean enableRepeat) {
        mEnableRepeat = enableRepeat;
    }

    /**
     * Binds the engine audio object built for this music (null unbinds).
     */
    public void setAudioObject(AudioObject audioObject) {
        mAudioObject = audioObject;
    }

    public AudioObject getAudioObject() {
        return mAudioObject;
    }
}
