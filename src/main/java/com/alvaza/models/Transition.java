/*
 * Describes the transition after a scene in one of three forms: a built-in type, a gray-image mask
 * transition carrying an image path, or a registered custom transition with a filter id and
 * parameter map. Each constructor sets the type that matches its form, and the duration starts at
 * one second until setDuration changes it. Each instance creates its own ExtTransition, which
 * getInternalObj hands out.
 */
package com.alvaza.models;

import com.alvaza.models.internal.ExtTransition;

import java.util.HashMap;

/**
 * 转场
 * Transition at the end of a scene. Duration in seconds.
 */
public class Transition {
    private TransitionType mType;
    private float mDuration = 1.0f;
    // -1: built-in transition of mType; otherwise a custom shader transition with mParameter.
    private int mFilterId = -1;
    private HashMap<String, Object> mParameter;
    private String mGrayAlphaPath;
    private final ExtTransition mInternalObj = new ExtTransition();

    /**
     * @param type 转场类型
     */
    public Transition(TransitionType type) {
        mType = type;
    }

    /**
     * 灰度图转场
     *
     * @param grayAlphaPath 灰度图路径
     */
    public Transition(String grayAlphaPath) {
        mType = TransitionType.TRANSITION_GRAY;
        mGrayAlphaPath = grayAlphaPath;
    }

    /**
     * 自定义转场
     *
     * @param filterId  已注册的转场id
     * @param parameter 参数
     */
    public Transition(int filterId, HashMap<String, Object> parameter) {
        // Counted like an overlap: the scenes overlap for the duration.
        mType = TransitionType.TRANSITION_OVERLAP;
        mFilterId = filterId;
        mParameter = parameter;
    }

    public TransitionType getType() {
        return mType;
    }

    /**
     * @param duration 时长（秒）
     */
    public Transition setDuration(float duration) {
        mDuration = duration;
        return this;
    }

    public float getDuration() {
        return mDuration;
    }

    public int getFilterId() {
        return mFilterId;
    }

    public HashMap<String, Object> getParameter() {
        return mParameter;
    }

    public String getGrayAlphaPath() {
        return mGrayAlphaPath;
    }

    /**
     * @hide
     */
    public ExtTransition getInternalObj() {
        return mInternalObj;
    }

    /**
     * A copy with the same settings and no built engine transition.
     */
    @Override
    public Transition clone() {
        // Going through the type constructor leaves mFilterId and mGrayAlphaPath at their
        // defaults, so they are copied below to keep the data of a gray or custom transition.
        Transition clone = new Transition(mType);
        clone.mDuration = mDuration;
        clone.mFilterId = mFilterId;
        // The map is copied, so adding or removing keys on the clone leaves the source alone, but
        // the value objects themselves are shared.
        clone.mParameter = mParameter != null ? new HashMap<>(mParameter) : null;
        clone.mGrayAlphaPath = mGrayAlphaPath;
        return clone;
    }
}
