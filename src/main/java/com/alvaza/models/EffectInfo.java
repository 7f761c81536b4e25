/*
 * Describes one effect span on the timeline: either a filter effect picked by id or a typed
 * effect, with a start and end time and an optional filter config. Each instance made by a public
 * constructor takes a fresh key from a shared counter. Parcelling carries that key across, so an
 * object rebuilt from a parcel still matches the items added from the instance it was written
 * from. The parcel layout is set by writeToParcel and read back field by field, in the same order,
 * by the Parcel constructor.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 特效信息
 * Either a filter effect (filter id other than -1) or a typed effect ({@link EffectType}).
 * Times are in seconds.
 */
public class EffectInfo implements Parcelable {
    /**
     * Shared by all instances and starting at 1. getAndIncrement is atomic, so effects created on
     * different threads never get the same key.
     */
    private static final AtomicInteger sNextKey = new AtomicInteger(1);

    private int mFilterId = -1;
    private EffectType mEffectType;
    private VisualFilterConfig mFilterConfig;
    private float mStartTime;
    private float mEndTime;
    // Groups the items added from this info, for VirtualVideo.clearEffect(EffectInfo).
    private int mKey;

    public static final Creator<EffectInfo> CREATOR = new Creator<EffectInfo>() {
        @Override
        public EffectInfo createFromParcel(Parcel in) {
            return new EffectInfo(in);
        }

        @Override
        public EffectInfo[] newArray(int size) {
            return new EffectInfo[size];
        }
    };

    /**
     * 滤镜特效
     *
     * @param filterId 滤镜特效id
     */
    public EffectInfo(int filterId) {
        mFilterId = filterId;
        mKey = sNextKey.getAndIncrement();
    }

    /**
     * 指定类型的特效
     */
    public EffectInfo(EffectType effectType) {
        mEffectType = effectType;
        mKey = sNextKey.getAndIncrement();
    }

    protected EffectInfo(Parcel in) {
        mFilterId = in.readInt();
        int type = in.readInt();
        // The type travels as its ordinal, so reordering the EffectType constants changes what an
        // already written parcel decodes to. The value -1 restores a filter effect with no type.
        mEffectType = type == -1 ? null : EffectType.values()[type];
        mFilterConfig = in.readParcelable(VisualFilterConfig.class.getClassLoader());
        mStartTime = in.readFloat();
        mEndTime = in.readFloat();
        // The key is read back rather than drawn from sNextKey, so the rebuilt object keeps the
        // grouping of the object it was written from.
        mKey = in.readInt();
    }

    public int getFilterId() {
        return mFilterId;
    }

    public EffectType getEffectType() {
        return mEffectType;
    }

    public VisualFilterConfig getFilterConfig() {
        return mFilterConfig;
    }

    public float getStartTime() {
        return mStartTime;
    }

    public float getEndTime() {
        return mEndTime;
    }

    public int getKey() {
        return mKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; -1 is a null type.
        dest.writeInt(mFilterId);
        dest.writeInt(mEffectType == null ? -1 : mEffectType.ordinal());
        // mFilterConfig may be null; writeParcelable records that, and the matching readParcelable
        // gives back null.
        dest.writeParcelable(mFilterConfig, flags);
        dest.writeFloat(mStartTime);
        dest.writeFloat(mEndTime);
        dest.writeInt(mKey);
    }
}
