/*
 * A key frame value object: a time and either a position rect or four corner points, chosen by
 * mShowByRectF, which defaults to the rect, plus clip rect, interpolation, alpha, rotation, anchor
 * and filter configs. clone makes a deep copy of the rects, points and filter list, and
 * writeToParcel and the Parcel constructor carry every field in one fixed order. Only the time and
 * rotation have setters here, so the other fields keep their defaults unless read from a parcel.
 */
package com.alvaza.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 动画关键帧
 * One key frame of a media or caption animation. The time is in seconds, relative to the start of
 * the animated object. Position and corner points are in 0..1 of the output; the clip rect is in
 * source pixels. The frame is placed either by a rect or by four corner points.
 */
public class AnimationObject implements Parcelable, Cloneable {

    /**
     * 插值方式，顺序与内核一致
     */
    public enum AnimationInterpolation {
        /**
         * The ordinal is parceled and read back by index, so reordering or inserting values
         * changes how stored frames are read.
         */
        LINEAR,
        ACCELERATE_DECELERATE,
        ACCELERATE,
        DECELERATE,
        CYCLE
    }

    private float mAtTime;
    private RectF mRectPosition;
    private RectF mClipRect;
    private AnimationInterpolation mAnimationInterpolation;
    /**
     * Starts fully opaque; nothing here clamps it.
     */
    private float mAlpha = 1.0f;
    private int mRotate;
    private PointF mAnchorPoint;
    private boolean mShowByRectF = true;
    private PointF mLt;
    private PointF mRt;
    private PointF mLb;
    private PointF mRb;
    private List<VisualFilterConfig> mVisualFilterConfigList;

    public static final Creator<AnimationObject> CREATOR = new Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel in) {
            return new AnimationObject(in);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };

    /**
     * @param atTime 时间点（秒）
     */
    public AnimationObject(float atTime) {
        // Only the time is set; rect, points, clip and interpolation stay null and alpha stays 1.
        mAtTime = atTime;
    }

    protected AnimationObject(Parcel in) {
        mAtTime = in.readFloat();
        mRectPosition = in.readParcelable(RectF.class.getClassLoader());
        mClipRect = in.readParcelable(RectF.class.getClassLoader());
        int interpolation = in.readInt();
        // -1 restores null; any other value is used directly as an ordinal, so it must be within
        // the enum's range.
        mAnimationInterpolation = interpolation == -1 ? null : AnimationInterpolation.values()[interpolation];
        mAlpha = in.readFloat();
        mRotate = in.readInt();
        mAnchorPoint = in.readParcelable(PointF.class.getClassLoader());
        mShowByRectF = in.readByte() != 0;
        mLt = in.readParcelable(PointF.class.getClassLoader());
        mRt = in.readParcelable(PointF.class.getClassLoader());
        mLb = in.readParcelable(PointF.class.getClassLoader());
        mRb = in.readParcelable(PointF.class.getClassLoader());
        mVisualFilterConfigList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
    }

    public float getAtTime() {
        return mAtTime;
    }

    /**
     * Returns this so setters chain, e.g. new AnimationObject(1.5f).setRotate(90).
     */
    public AnimationObject setAtTime(float atTime) {
        mAtTime = atTime;
        return this;
    }

    public RectF getRectPosition() {
        return mRectPosition;
    }

    public boolean isShowByRectF() {
        return mShowByRectF;
    }

    public PointF getLt() {
        return mLt;
    }

    public PointF getRt() {
        return mRt;
    }

    public PointF getLb() {
        return mLb;
    }

    public PointF getRb() {
        return mRb;
    }

    public RectF getClipRect() {
        return mClipRect;
    }

    public boolean clipIsValid() {
        // A rect with zero width or height, or with right before left, counts as no clip.
        return mClipRect != null && !mClipRect.isEmpty();
    }

    public AnimationInterpolation getAnimationInterpolation() {
        return mAnimationInterpolation;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * @param rotate 角度
     */
    public AnimationObject setRotate(int rotate) {
        mRotate = rotate;
        return this;
    }

    public int getRotate() {
        return mRotate;
    }

    public PointF getAnchorPoint() {
        return mAnchorPoint;
    }

    public List<VisualFilterConfig> getVisualFilterConfigList() {
        return mVisualFilterConfigList;
    }

    @Override
    public AnimationObject clone() {
        try {
            // super.clone copies the primitives and the enum; the lines below replace each shared
            // mutable reference.
            AnimationObject clone = (AnimationObject) super.clone();
            clone.mRectPosition = mRectPosition != null ? new RectF(mRectPosition) : null;
            clone.mClipRect = mClipRect != null ? new RectF(mClipRect) : null;
            clone.mAnchorPoint = copy(mAnchorPoint);
            clone.mLt = copy(mLt);
            clone.mRt = copy(mRt);
            clone.mLb = copy(mLb);
            clone.mRb = copy(mRb);
            if (mVisualFilterConfigList != null) {
                clone.mVisualFilterConfigList = new ArrayList<>();
                for (VisualFilterConfig config : mVisualFilterConfigList) {
                    // Each config is cloned on its own, and null entries stay null in the copied
                    // list.
                    clone.mVisualFilterConfigList.add(config != null ? config.clone() : null);
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Not reachable in practice, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    private static PointF copy(PointF p) {
        // A new PointF, so the clone never shares a mutable point with the source.
        return p != null ? new PointF(p.x, p.y) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; -1 is a null interpolation.
        dest.writeFloat(mAtTime);
        dest.writeParcelable(mRectPosition, flags);
        dest.writeParcelable(mClipRect, flags);
        dest.writeInt(mAnimationInterpolation == null ? -1 : mAnimationInterpolation.ordinal());
        dest.writeFloat(mAlpha);
        dest.writeInt(mRotate);
        dest.writeParcelable(mAnchorPoint, flags);
        dest.writeByte((byte) (mShowByRectF ? 1 : 0));
        dest.writeParcelable(mLt, flags);
        dest.writeParcelable(mRt, flags);
        dest.writeParcelable(mLb, flags);
        dest.writeParcelable(mRb, flags);
        dest.writeTypedList(mVisualFilterConfigList);
    }
}
