package com.alvaza.models;

/**
 * 翻转类型
 * The ordinal is written to parcels, so the order must not change.
 */
public enum FlipType {
    /**
     * 不翻转
     */
    FLIP_TYPE_NONE,
    /**
     * 水平翻转
     */
    FLIP_TYPE_HORIZONTAL,
    /**
     * 垂直翻转
     */
    FLIP_TYPE_VERTICAL,
    /**
     * 水平垂直翻转
     */
    FLIP_TYPE_VERTICAL_HORIZONTAL
}
