package com.alvaza.models;

/**
 * 场景中媒体的排列方式
 */
public enum PermutationMode {
    /**
     * 线性，媒体依次播放
     */
    LINEAR_MODE,
    /**
     * 组合，媒体同时播放
     */
    COMBINATION_MODE
}
