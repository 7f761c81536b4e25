/*
 * Holds one overlay media item with its thumbnail path, its timeline span and the drag view's size
 * factor, so an overlay can be edited and copied. The copy constructor gives the copy its own
 * MediaObject but shares the SubInfo and thumbnail path with the source.
 */
package com.rd.veuisdk.model;

import com.alvaza.models.MediaObject;
import com.rd.veuisdk.ui.SubInfo;

/**
 * A media laid over the video (the watermark): the media with its placement, its thumbnail, the
 * size factor of its drag view and its time span.
 */
public class CollageInfo {
    private MediaObject mMediaObject;
    private String mThumbPath;
    private SubInfo mSubInfo;
    /**
     * Starts at 1 and is carried over by the copy constructor, so a copy keeps the same drag view
     * size.
     */
    private float mDisf = 1f;

    public CollageInfo(MediaObject mediaObject, String thumbPath, SubInfo subInfo) {
        mMediaObject = mediaObject;
        mThumbPath = thumbPath;
        mSubInfo = subInfo;
    }

    /**
     * Copy: the media object is copied, the rest taken over.
     */
    public CollageInfo(CollageInfo info) {
        // Only the MediaObject is duplicated; the copy and the source hold the same SubInfo
        // reference.
        this(new MediaObject(info.mMediaObject), info.mThumbPath, info.mSubInfo);
        mDisf = info.mDisf;
    }

    public void setMedia(MediaObject mediaObject, String thumbPath) {
        mMediaObject = mediaObject;
        mThumbPath = thumbPath;
    }

    public MediaObject getMediaObject() {
        return mMediaObject;
    }

    public String getThumbPath() {
        return mThumbPath;
    }

    public float getDisf() {
        return mDisf;
    }

    public void setDisf(float disf) {
        mDisf = disf;
    }

    public SubInfo getSubInfo() {
        return mSubInfo;
    }
}
