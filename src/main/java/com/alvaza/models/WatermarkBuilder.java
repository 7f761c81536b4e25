/*
 * Holds a view and the image path it is drawn to, with placement settings in the same form as
 * Watermark: a gravity flag with gravity and pixel offsets, or a show rect. The view and path are
 * fixed at construction. Placement starts with gravity mode off and no rect.
 */
package com.alvaza.models;

import android.graphics.RectF;
import android.view.View;

/**
 * 水印（由View生成）
 * The view is drawn into the image at the path when the export starts, then placed like a
 * {@link Watermark}.
 */
public class WatermarkBuilder {
    private final View mView;
    private final String mPath;
    private boolean mGravityMode = false;
    private int mGravity;
    private int mXAdj;
    private int mYAdj;
    private RectF mShowRect;

    /**
     * @param view 水印内容
     * @param path 生成的图片路径
     */
    public WatermarkBuilder(View view, String path) {
        mView = view;
        mPath = path;
    }

    public View getView() {
        return mView;
    }

    public String getPath() {
        return mPath;
    }

    public boolean isGravityMode() {
        return mGravityMode;
    }

    public int getGravity() {
        return mGravity;
    }

    public int getXAdj() {
        return mXAdj;
    }

    public int getYAdj() {
        return mYAdj;
    }

    public RectF getShowRect() {
        return mShowRect;
    }
}
