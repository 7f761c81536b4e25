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

    /**
     * 按对齐方式放置
     *
     * @param gravity {@link android.view.Gravity}
     * @param xAdj    水平偏移（像素）
     * @param yAdj    垂直偏移（像素）
     */
    public WatermarkBuilder setGravity(int gravity, int xAdj, int yAdj) {
        mGravity = gravity;
        mXAdj = xAdj;
        mYAdj = yAdj;
        mGravityMode = true;
        return this;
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

    /**
     * 按显示区域放置（0..1），见 {@link Watermark#MODE_DEFAULT}
     */
    public WatermarkBuilder setShowRect(RectF showRect) {
        mShowRect = showRect;
        mGravityMode = false;
        return this;
    }

    public RectF getShowRect() {
        return mShowRect;
    }
}
