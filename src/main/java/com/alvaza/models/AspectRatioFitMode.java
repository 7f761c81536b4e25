package com.alvaza.models;

/**
 * 画面比例适配方式
 * The ordinal is written to parcels, so the order must not change.
 */
public enum AspectRatioFitMode {
    /**
     * 忽略比例，拉伸填充
     */
    IGNORE_ASPECTRATIO,
    /**
     * 保持比例，完整显示
     */
    KEEP_ASPECTRATIO,
    /**
     * 保持比例，裁剪填充
     */
    KEEP_ASPECTRATIO_EXPANDING
}
