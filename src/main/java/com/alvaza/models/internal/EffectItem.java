/*
 * Holds the fixed values of one timeline effect, built from explicit values or from an EffectInfo.
 * copy makes a new item that shares the same config object and args array, since the constructor
 * only keeps references. It then carries over the data held by the EffectResourceStore base
 * through getData and setData.
 */
package com.alvaza.models.internal;

import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.EffectType;
import com.alvaza.models.VisualFilterConfig;

/**
 * One effect on the timeline as the builders use it: a filter effect (id other than -1, with its
 * config) or a typed effect (id -1). Times are in seconds.
 */
public class EffectItem extends EffectResourceStore {
    private final VisualFilterConfig mEffectConfig;
    private final int mEffectId;
    private final EffectType mEffectType;
    private final float mStartTime;
    private final float mEndTime;
    private final Object[] mArgs;

    public EffectItem(VisualFilterConfig effectConfig, int effectId, EffectType effectType,
                      float startTime, float endTime, Object... args) {
        mEffectConfig = effectConfig;
        mEffectId = effectId;
        mEffectType = effectType;
        mStartTime = startTime;
        mEndTime = endTime;
        mArgs = args;
    }

    /**
     * Reads the filter config, id, type and span from info, which must not be null. No extra
     * arguments are passed, so the varargs array is empty.
     */
    public EffectItem(EffectInfo info) {
        this(info.getFilterConfig(), info.getFilterId(), info.getEffectType(),
                info.getStartTime(), info.getEndTime());
    }

    /**
     * A new item with the same values and the same cached data.
     */
    public EffectItem copy() {
        EffectItem item = new EffectItem(mEffectConfig, mEffectId, mEffectType, mStartTime, mEndTime,
                mArgs);
        // The constructor never sets the base store's data, so this step is what gives the copy
        // the value getData returns for this item.
        item.setData(getData());
        return item;
    }

    public EffectType getEffectType() {
        return mEffectType;
    }

    /**
     * @return the filter effect id, -1 for a typed effect
     */
    public int getEffectId() {
        return mEffectId;
    }

    public VisualFilterConfig getEffectConfig() {
        return mEffectConfig;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }
}
