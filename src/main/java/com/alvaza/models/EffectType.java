package com.alvaza.models;

/**
 * 特效类型
 * Declaration order is used as ranges: TREMBLE..SPOTLIGHT are the animation effects and
 * SLOW..REVERSE are the time effects. New constants must keep both ranges contiguous.
 */
public enum EffectType {
    /**
     * 抖动
     */
    TREMBLE,
    /**
     * 灵魂出窍
     */
    AWAKENE,
    /**
     * 心跳
     */
    HEARTBEAT,
    /**
     * 聚光灯（随机闪烁）
     */
    SPOTLIGHT,
    /**
     * 慢动作
     */
    SLOW,
    /**
     * 倒放
     */
    REVERSE
}
