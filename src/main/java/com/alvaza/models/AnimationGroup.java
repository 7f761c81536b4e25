/*
 * Holds a list of key frames plus the line range, trim points and mute flag, and is Parcelable,
 * with the Parcel constructor reading fields in the exact order writeToParcel writes them. Only
 * the list can be set, through the public constructor, so the line and trim values stay 0 and mute
 * stays false unless restored from a parcel.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * 动画组
 * Key frames applied to a part of a media object. Times are in seconds; a range of 0..0 means the
 * whole media.
 */
public class AnimationGroup implements Parcelable {
    private List<AnimationObject> mAnimationObjectList;
    private float mLineFrom;
    private float mLineTo;
    private float mTrimStart;
    private float mTrimEnd;
    private boolean mAudioMute;

    public static final Creator<AnimationGroup> CREATOR = new Creator<AnimationGroup>() {
        @Override
        public AnimationGroup createFromParcel(Parcel in) {
            return new AnimationGroup(in);
        }

        @Override
        public AnimationGroup[] newArray(int size) {
            return new AnimationGroup[size];
        }
    };

    public AnimationGroup(List<AnimationObject> list) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show through
        // getAnimationObjectList and isValid.
        mAnimationObjectList = list;
    }

    protected AnimationGroup(Parcel in) {
        // createTypedArrayList builds a new list, and a null list written by writeTypedList reads
        // back as null.
        mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
        mLineFrom = in.readFloat();
        mLineTo = in.readFloat();
        mTrimStart = in.readFloat();
        mTrimEnd = in.readFloat();
        mAudioMute = in.readByte() != 0;
    }

    public List<AnimationObject> getAnimationObjectList() {
        return mAnimationObjectList;
    }

    public float getLineFrom() {
        return mLineFrom;
    }

    public float getLineTo() {
        return mLineTo;
    }

    public float getLineDuration() {
        // No check on order, so a range ending before it starts gives a negative duration; the
        // whole-media range 0..0 gives 0.
        return mLineTo - mLineFrom;
    }

    public float getTrimStart() {
        return mTrimStart;
    }

    public float getTrimEnd() {
        return mTrimEnd;
    }

    public boolean isAudioMute() {
        return mAudioMute;
    }

    /**
     * @return true when the group has at least one key frame
     */
    public boolean isValid() {
        return mAnimationObjectList != null && mAnimationObjectList.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mAnimationObjectList);
        dest.writeFloat(mLineFrom);
        dest.writeFloat(mLineTo);
        dest.writeFloat(mTrimStart);
        dest.writeFloat(mTrimEnd);
        // Mute is written as one byte, and any non-zero byte reads back as true.
        dest.writeByte((byte) (mAudioMute ? 1 : 0));
    }
}
