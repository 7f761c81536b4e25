package com.alvaza.models;

/**
 * 媒体类型
 * The ordinal is written to parcels, so the order must not change.
 */
public enum MediaType {
    /**
     * 视频
     */
    MEDIA_VIDEO_TYPE,
    /**
     * 图片
     */
    MEDIA_IMAGE_TYPE
}
