/*
 * Keeps one mutable set of music filter values: the filter type, a pitch and the echo and reverb
 * option arrays. setType and setReverb change them independently, and the getters hand back the
 * stored references. clear returns every field to its starting state, with pitch at 0.5 and the
 * rest null.
 */
package com.alvaza.models.internal;

import com.alvaza.models.MusicFilterType;

/**
 * Global music filter state of a timeline: type, pitch and the custom echo / reverb curves.
 * Applied to media audio that has no filter of its own.
 */
public class MusicConfig {
    private MusicFilterType mMusicFilterType;
    /**
     * 0.5 is both the starting pitch and the value clear restores.
     */
    private float mPitch = 0.5f;
    private MusicFilterType.MusicReverbOption[] mEchoParam;
    private MusicFilterType.MusicReverbOption[] mReverbParam;

    public MusicConfig() {
    }

    public void setType(MusicFilterType type) {
        mMusicFilterType = type;
    }

    /**
     * Sets the custom filter parameters.
     *
     * @param pitch       音调 0-1
     * @param echoParam   回声
     * @param reverbParam 混响
     */
    public void setReverb(float pitch, MusicFilterType.MusicReverbOption[] echoParam,
                          MusicFilterType.MusicReverbOption[] reverbParam) {
        // The arrays are stored as given, not copied, so later changes the caller makes to them
        // show through the getters.
        mPitch = pitch;
        mEchoParam = echoParam;
        mReverbParam = reverbParam;
    }

    public MusicFilterType getMusicFilterType() {
        return mMusicFilterType;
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
     * Back to no filter and the default pitch.
     */
    public void clear() {
        mMusicFilterType = null;
        mPitch = 0.5f;
        mEchoParam = null;
        mReverbParam = null;
    }
}
