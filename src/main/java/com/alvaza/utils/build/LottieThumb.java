package com.alvaza.utils.build;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

/**
 * Time span and keys for one lottie thumbnail. The first constructor sets the media object and
 * leaves mKey null. The second sets mKey and leaves the media object null.
 */
public class LottieThumb {

    public float getStart() {
        return mStart;
    }

    public float getEnd() {
        return mEnd;
    }

    public String getKey() {
        return mLottieKey;
    }

    public MediaObject getMediaObject() {
        return mMediaObject;
    }

    @Override
    public String toString() {
        return "LottieThumb{" +
                "mStart=" + mStart +
                ", mEnd=" + mEnd +
                ", mLottieKey='" + mLottieKey + '\'' +
                ", mMediaObject=" + mMediaObject +
                '}';
    }

    private float mStart;
    private float mEnd;
    private String mLottieKey;

    /**
     * Returns mKey, the second constructor's key argument, while getKey returns mLottieKey.
     */
    public String getLottieKey() {
        return mKey;
    }

    private AEFragmentInfo.LayerInfo layerInfo;
    private String mKey;
    private MediaObject mMediaObject;

    public LottieThumb(float start, float end, String key, MediaObject mediaObject, AEFragmentInfo.LayerInfo frag) {
        mStart = start;
        mEnd = end;
        mLottieKey = key;
        mMediaObject = mediaObject;
        this.layerInfo = frag;
    }

    public LottieThumb(float start, float end, String lottieKey,String key,  AEFragmentInfo.LayerInfo frag) {
        mStart = start;
        mEnd = end;
        mLottieKey = lottieKey;
        mKey = key;
        this.layerInfo = frag;
    }
}
