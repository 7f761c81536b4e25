package com.alvaza.utils.build;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;

/**
 * Time span, layer ref id and source of one lottie thumbnail. The first constructor sets the
 * media object and leaves the path null. The second sets the path and leaves the media null.
 */
public class LottieThumb {

    public float getStart() {
        return mStart;
    }

    public float getEnd() {
        return mEnd;
    }

    public String getRefId() {
        return mRefId;
    }

    public MediaObject getMediaObject() {
        return mMediaObject;
    }

    @Override
    public String toString() {
        return "LottieThumb{" +
                "mStart=" + mStart +
                ", mEnd=" + mEnd +
                ", mRefId='" + mRefId + '\'' +
                ", mMediaObject=" + mMediaObject +
                '}';
    }

    private float mStart;
    private float mEnd;
    private String mRefId;

    public String getPath() {
        return mPath;
    }

    private AEFragmentInfo.LayerInfo layerInfo;
    private String mPath;
    private MediaObject mMediaObject;

    public LottieThumb(float start, float end, String refId, MediaObject mediaObject, AEFragmentInfo.LayerInfo layerInfo) {
        mStart = start;
        mEnd = end;
        mRefId = refId;
        mMediaObject = mediaObject;
        this.layerInfo = layerInfo;
    }

    public LottieThumb(float start, float end, String refId, String path, AEFragmentInfo.LayerInfo layerInfo) {
        mStart = start;
        mEnd = end;
        mRefId = refId;
        mPath = path;
        this.layerInfo = layerInfo;
    }
}
