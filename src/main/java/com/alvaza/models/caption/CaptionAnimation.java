/*
 * Holds a caption's in and out animation settings: a type for each side, fade and animation
 * durations, zoom factors, and push start and end points. The copy constructor and clone both make
 * new PointF objects, so a copy can be edited without moving the source's points. The fields
 * travel through a Parcel in the fixed order used by writeToParcel and read back by the Parcel
 * constructor, with enum types sent as ordinals.
 */
package com.alvaza.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕动画
 * In and out animation of a caption. Times are in seconds; push points are in 0..1 of the output;
 * zoom values scale the caption rect.
 */
public class CaptionAnimation implements Parcelable, Cloneable {

    /**
     * 字幕动画类型
     */
    public enum CaptionAnimationType {
        /**
         * 淡入淡出
         */
        MO_ANIMATION_TYPE_FADE,
        /**
         * 缩放
         */
        MO_ANIMATION_TYPE_ZOOM,
        /**
         * 移动
         */
        MO_ANIMATION_TYPE_MOVE,
        /**
         * 展开
         */
        MO_ANIMATION_TYPE_EXPAND
    }

    private CaptionAnimationType mAnimationType;
    private CaptionAnimationType mAnimationTypeOut;
    private float mFadeIn;
    private float mFadeOut;
    private float mInDuration;
    private float mOutDuration;
    /**
     * Defaults of 1.0 leave the caption rect at its own size, so an animation that never sets zoom
     * does not scale.
     */
    private float mZoomIn = 1.0f;
    private float mZoomOut = 1.0f;
    private PointF mPushStartPointF;
    private PointF mPushEndPointF;

    public static final Creator<CaptionAnimation> CREATOR = new Creator<CaptionAnimation>() {
        @Override
        public CaptionAnimation createFromParcel(Parcel in) {
            return new CaptionAnimation(in);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }
    };

    public CaptionAnimation() {
    }

    public CaptionAnimation(CaptionAnimation other) {
        // Enums and floats can be assigned directly; only the mutable PointF fields need copying.
        mAnimationType = other.mAnimationType;
        mAnimationTypeOut = other.mAnimationTypeOut;
        mFadeIn = other.mFadeIn;
        mFadeOut = other.mFadeOut;
        mInDuration = other.mInDuration;
        mOutDuration = other.mOutDuration;
        mZoomIn = other.mZoomIn;
        mZoomOut = other.mZoomOut;
        // copy keeps null points null instead of failing on them.
        mPushStartPointF = copy(other.mPushStartPointF);
        mPushEndPointF = copy(other.mPushEndPointF);
    }

    protected CaptionAnimation(Parcel in) {
        int type = in.readInt();
        // Reordering CaptionAnimationType changes what already written ordinals decode to, so new
        // constants belong at the end.
        mAnimationType = type == -1 ? null : CaptionAnimationType.values()[type];
        int typeOut = in.readInt();
        mAnimationTypeOut = typeOut == -1 ? null : CaptionAnimationType.values()[typeOut];
        mFadeIn = in.readFloat();
        mFadeOut = in.readFloat();
        mInDuration = in.readFloat();
        mOutDuration = in.readFloat();
        mZoomIn = in.readFloat();
        mZoomOut = in.readFloat();
        // PointF's own class loader is passed so the framework class can be found; a null point
        // written by writeParcelable comes back as null.
        mPushStartPointF = in.readParcelable(PointF.class.getClassLoader());
        mPushEndPointF = in.readParcelable(PointF.class.getClassLoader());
    }

    public CaptionAnimationType getAnimationType() {
        return mAnimationType;
    }

    public CaptionAnimationType getAnimationTypeOut() {
        return mAnimationTypeOut;
    }

    public float getFadeIn() {
        return mFadeIn;
    }

    public float getFadeOut() {
        return mFadeOut;
    }

    public float getInDuration() {
        return mInDuration;
    }

    public float getOutDuration() {
        return mOutDuration;
    }

    public float getZoomIn() {
        return mZoomIn;
    }

    public float getZoomOut() {
        return mZoomOut;
    }

    public PointF getPushStartPointF() {
        return mPushStartPointF;
    }

    public PointF getPushEndPointF() {
        return mPushEndPointF;
    }

    private static PointF copy(PointF p) {
        return p != null ? new PointF(p.x, p.y) : null;
    }

    @Override
    public CaptionAnimation clone() {
        // Built through the copy constructor instead of Object.clone, so the points are copied and
        // no CloneNotSupportedException can arise.
        return new CaptionAnimation(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor; -1 is a null type.
        dest.writeInt(mAnimationType == null ? -1 : mAnimationType.ordinal());
        // An unset out type travels as -1, which the Parcel constructor turns back into null.
        dest.writeInt(mAnimationTypeOut == null ? -1 : mAnimationTypeOut.ordinal());
        dest.writeFloat(mFadeIn);
        dest.writeFloat(mFadeOut);
        dest.writeFloat(mInDuration);
        dest.writeFloat(mOutDuration);
        dest.writeFloat(mZoomIn);
        dest.writeFloat(mZoomOut);
        dest.writeParcelable(mPushStartPointF, flags);
        dest.writeParcelable(mPushEndPointF, flags);
    }
}
