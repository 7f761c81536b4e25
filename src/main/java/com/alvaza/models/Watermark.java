/*
 * Describes a watermark image and where and when it shows. Placement is either by gravity, using
 * mGravity with pixel offsets, or by mShowRect read according to mShowMode. setShowRect and
 * setGravity each switch mGravityMode, so whichever is called last decides the placement. The
 * setters return this so calls can be chained.
 */
package com.alvaza.models;

import android.graphics.RectF;

/**
 * 水印
 * An image placed on the export, either by gravity (with pixel offsets) or by a show rect
 * (fractions of the output, read according to the show mode). Times in seconds.
 */
public class Watermark {
    /**
     * Show rect: left/top place the image in the spare space, right/bottom scale its own size.
     */
    public static final int MODE_DEFAULT = 0;
    /**
     * Show rect is the area, the image is stretched into it.
     */
    public static final int MODE_CUSTOM_RECT_NONE = 1;
    /**
     * Show rect is the area, the image fills it keeping its aspect (cropped).
     */
    public static final int MODE_CUSTOM_RECT_EXPANDING = 2;

    private final String mPath;
    /**
     * Stored as passed in, not copied, so later edits to the caller's RectF move the watermark
     * too.
     */
    private RectF mShowRect;
    private int mShowMode = MODE_DEFAULT;
    private boolean mUseLayoutRect = false;
    private boolean mGravityMode = false;
    private int mGravity;
    private int mXAdj;
    private int mYAdj;
    private float mStartTime = 0f;
    // 0: to the end of the video.
    private float mEndTime = 0f;

    public Watermark(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * 按显示区域放置（0..1）
     */
    public Watermark setShowRect(RectF showRect) {
        mShowRect = showRect;
        // Clearing the flag is what makes the rect take effect; a gravity set earlier stays stored
        // but is ignored while the flag is false.
        mGravityMode = false;
        return this;
    }

    public RectF getShowRect() {
        return mShowRect;
    }

    public int getShowMode() {
        return mShowMode;
    }

    public boolean isUseLayoutRect() {
        return mUseLayoutRect;
    }

    /**
     * 按对齐方式放置
     *
     * @param gravity {@link android.view.Gravity}
     */
    public Watermark setGravity(int gravity) {
        mGravity = gravity;
        // mShowRect is kept as it was; it is only ignored while this flag is true.
        mGravityMode = true;
        return this;
    }

    public boolean isGravityMode() {
        return mGravityMode;
    }

    public int getGravity() {
        return mGravity;
    }

    /**
     * @param xAdj 水平偏移（像素）
     */
    public Watermark setXAdj(int xAdj) {
        mXAdj = xAdj;
        return this;
    }

    public int getXAdj() {
        return mXAdj;
    }

    /**
     * @param yAdj 垂直偏移（像素）
     */
    public Watermark setYAdj(int yAdj) {
        mYAdj = yAdj;
        return this;
    }

    public int getYAdj() {
        return mYAdj;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }
}
