package com.alvaza.models;

/**
 * 转场类型
 */
public enum TransitionType {
    /**
     * 无转场
     */
    TRANSITION_NULL,
    /**
     * 叠化
     */
    TRANSITION_OVERLAP,
    /**
     * 闪黑
     */
    TRANSITION_BLINK_BLACK,
    /**
     * 闪白
     */
    TRANSITION_BLINK_WHITE,
    /**
     * 向下
     */
    TRANSITION_TO_DOWN,
    /**
     * 向上
     */
    TRANSITION_TO_UP,
    /**
     * 向左
     */
    TRANSITION_TO_LEFT,
    /**
     * 向右
     */
    TRANSITION_TO_RIGHT,
    /**
     * 灰度图（遮罩）转场
     */
    TRANSITION_GRAY
}
