/*
 * Describes one blend or keying effect layer: the media to play, an optional separate mask media,
 * an effect type, a chroma key color, a trim range, a timeline placement, a frame rate, a display
 * size and a filter type. The object travels between components as a Parcelable with a version
 * header, so that parcels written without the header can still be read. getDuration uses the
 * timeline span and falls back to probing the media file when that span is not positive. Most
 * setters return this so that configuration can be chained.
 */
package com.alvaza.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;

/**
 * 特效媒体对象
 *
 */
public class BlendEffectObject implements Parcelable {
    /**
     * Position of the effect on the output timeline; mTrimStart/mTrimEnd select the part of the
     * source media to use.
     */
    private float mTimelineFrom = 0.0F;
    private float mTimelineTo = 0.0F;
    private float mTrimStart = 0.0F;
    private float mTrimEnd = 0.0F;

    private boolean isRepeat;
    private String mFilterType = "video";
    private int mFPS;
    private float width;
    private float height;
    private String mMediaPath;
    private String mMaskMediaPath;
    private EffectObjectType mEffectObjectType;
    /**
     * Key color used when the effect type is CHROMA; it defaults to green.
     */
    private int mChromaColor = Color.GREEN;
    private EffectMaskClipType mMaskClipType;
    private boolean mForceSWDecoder = false;

    public static final Creator<BlendEffectObject> CREATOR = new Creator<BlendEffectObject>() {
        @Override
        public BlendEffectObject createFromParcel(Parcel in) {
            return new BlendEffectObject(in);
        }

        @Override
        public BlendEffectObject[] newArray(int size) {
            return new BlendEffectObject[size];
        }
    };
    /**
     * VER_TAG is written first so the reader can tell a versioned parcel from one that begins
     * directly with the media path; VER tells the reader which optional fields follow.
     */
    private static final String VER_TAG = "191218BlendObj";
    private static final int VER = 2;

    protected BlendEffectObject(final Parcel in) {
        // Records where the parcel starts, so the read position can be rewound if no tag is
        // present.
        final int start = in.dataPosition();
        final String tag = in.readString();
        if (VER_TAG.equals(tag)) {
            final int ver = in.readInt();
            // Version 2 adds the trim range before the chroma color and version 1 has only the
            // color, which matches the write order in writeToParcel, where the trim is written
            // before the color.
            if (ver >= 2) {
                mTrimStart = in.readFloat();
                mTrimEnd = in.readFloat();
            }
            if (ver >= 1)
                mChromaColor = in.readInt();
        } else {
            // No tag means an older layout with no header fields, so the position is reset and the
            // string just read is read again as the media path; trim and chroma then keep their
            // defaults.
            in.setDataPosition(start);
        }
        mMediaPath = in.readString();
        mMaskMediaPath = in.readString();
        int ordinal = in.readInt();
        // -1 marks a null effect type; any other value is an index into EffectObjectType.values(),
        // so reordering that enum changes how stored parcels are read.
        this.mEffectObjectType = ordinal == -1 ? null : EffectObjectType.values()[ordinal];
        this.mTimelineFrom = in.readFloat();
        this.mTimelineTo = in.readFloat();
        this.isRepeat = in.readByte() != 0;
        this.mFilterType = in.readString();
        this.mFPS = in.readInt();
        this.width = in.readFloat();
        this.height = in.readFloat();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The field order here must match the constructor above exactly, because Parcel fields are
        // not named.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeFloat(mTrimStart);
        dest.writeFloat(mTrimEnd);
        dest.writeInt(mChromaColor);
        dest.writeString(mMediaPath);
        dest.writeString(mMaskMediaPath);
        dest.writeInt(mEffectObjectType == null ? -1 : mEffectObjectType.ordinal());

        dest.writeFloat(this.mTimelineFrom);
        dest.writeFloat(this.mTimelineTo);
        dest.writeByte(this.isRepeat ? (byte) 1 : (byte) 0);
        dest.writeString(this.mFilterType);
        dest.writeInt(this.mFPS);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mMediaPath is set through setMediaPath; every other field keeps its declared default.
     */
    public BlendEffectObject(final String mediaPath,
                             final EffectObjectType effectObjectType,
                             final EffectMaskClipType clipType) {
        setMediaPath(mediaPath);
        this.mEffectObjectType = effectObjectType;
        this.mMaskClipType = clipType;
    }

    public BlendEffectObject(String mediaPath, EffectObjectType effectObjectType) {
        this(mediaPath, effectObjectType, EffectMaskClipType.MASK_CLIP_LR);
    }

    @Override
    public String toString() {
        return "BlendEffectObject{hash='" + hashCode() + "',mMediaPath='" + mMediaPath + '\''
                + ", mMaskMediaPath='" + mMaskMediaPath + '\'' + ", mEffectObjectType=" + mEffectObjectType
                + ", mTimelineFrom=" + mTimelineFrom + ", mTimelineTo=" + mTimelineTo + ", mTrimStart=" + mTrimStart
                + ", mTrimEnd=" + mTrimEnd + ", isRepeat=" + isRepeat + ", mFilterType='" + mFilterType + '\'' + '}';
    }

    @Override
    public BlendEffectObject clone() {
        // The two-argument constructor sets the clip type to MASK_CLIP_LR, and the assignment
        // below then replaces it with this object's clip type.
        BlendEffectObject blendEffectObject = new BlendEffectObject(mMediaPath, mEffectObjectType);
        blendEffectObject.mMaskMediaPath = mMaskMediaPath;
        blendEffectObject.mTimelineFrom = this.mTimelineFrom;
        blendEffectObject.mTimelineTo = this.mTimelineTo;
        blendEffectObject.mTrimStart = mTrimStart;
        blendEffectObject.mTrimEnd = mTrimEnd;
        blendEffectObject.isRepeat = this.isRepeat;
        blendEffectObject.mFilterType = this.mFilterType;
        blendEffectObject.mFPS = this.mFPS;
        blendEffectObject.width = this.width;
        blendEffectObject.height = this.height;
        blendEffectObject.mChromaColor = mChromaColor;
        blendEffectObject.mMaskClipType = mMaskClipType;
        return blendEffectObject;
    }

    public EffectMaskClipType getMaskClipType() {
        return mMaskClipType;
    }

    public int getChromaColor() {
        return mChromaColor;
    }

    public BlendEffectObject setChromaColor(int chromaColor) {
        mChromaColor = chromaColor;
        return this;
    }

    /**
     * 设置蓝屏蒙版媒体文件路径。
     */
    public BlendEffectObject setMediaPath(final String path) {
        this.mMediaPath = path;
        return this;
    }

    /**
     * 获取蓝屏蒙版开始截取位置。
     */
    public float getTrimStart() {
        return this.mTrimStart;
    }

    /**
     * 设置蓝屏蒙版开始截取位置。
     */
    public void setTimeRange(float trimStart, float trimEnd) {
        this.mTrimStart = trimStart;
        this.mTrimEnd = trimEnd;
    }

    /**
     * 获取蓝屏蒙版结束截取位置。
     */
    public float getTrimEnd() {
        return this.mTrimEnd;
    }

    /**
     * 获取蓝屏蒙版媒体文件路径。
     */
    public String getMediaPath() {
        return this.mMediaPath;
    }

    /**
     * 获取蒙版媒体文件路径。
     */
    public String getMaskMediaPath() {
        return mMaskMediaPath;
    }

    /**
     * 设置蒙版媒体文件路径。
     */
    public BlendEffectObject setMaskMediaPath(final String maskMediaPath) {
        this.mMaskMediaPath = maskMediaPath;
        return this;
    }

    /**
     * An empty or null mask path counts as the same path, meaning the main media also serves as
     * the mask.
     */
    public boolean isSameMediaPath() {
        if (TextUtils.isEmpty(mMaskMediaPath))
            return true;
        return TextUtils.equals(mMaskMediaPath, mMediaPath);
    }

    /**
     * 获取是否 强制软解码。
     */
    public boolean isForceSWDecoder() {
        // The global switch in AlvaZa takes precedence, so when it is on, this returns true
        // whatever was set on this object.
        if (AlvaZa.isForceSWDecoder())
            return true;
        return mForceSWDecoder;
    }

    /**
     * 设置是否强制软解码。
     */
    public BlendEffectObject setForceSWDecoder(boolean forceSWDecoder) {
        mForceSWDecoder = forceSWDecoder;
        return this;
    }

    /**
     * 获取蒙版时间线开始位置。
     */
    public float getTimelineFrom() {
        return mTimelineFrom;
    }

    /**
     * 设置蒙版时间线开始位置。
     */
    public void setTimelineRange(float timelineFrom, float timelineTo) {
        mTimelineFrom = timelineFrom;
        mTimelineTo = timelineTo;
    }

    /**
     * 获取蒙版时间线结束位置。
     */
    public float getTimelineTo() {
        return mTimelineTo;
    }

    /**
     * 获取蒙版媒体文件持续时长。
     */
    public float getDuration() {
        // Example: a timeline from 2.0 to 5.0 gives 3.0. A range from 0 to 0 (or a NaN) with a
        // media path falls back to VirtualVideo.getMediaInfo; with an empty path the non-positive
        // value is returned as is.
        float duration = mTimelineTo - mTimelineFrom;
        if ((Float.isNaN(duration) || duration <= 0)
                && !TextUtils.isEmpty(mMediaPath))
            duration = VirtualVideo.getMediaInfo(mMediaPath, null);
        return duration;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        this.isRepeat = repeat;
    }

    /**
     * 获取蓝屏特效的类型。
     */
    public EffectObjectType getEffectObjectType() {
        return mEffectObjectType;
    }

    public int getFPS() {
        return mFPS;
    }

    public void setFPS(int FPS) {
        this.mFPS = FPS;
    }

    /**
     * 获取蒙版媒体显示宽度
     */
    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * 获取蒙版媒体显示高度
     */
    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * 蒙版显示过滤类型 "image"：图片， "video"：视频，默认 "video"
     */
    public String getFilterType() {
        return mFilterType;
    }

    public void setFilterType(String filterType) {
        this.mFilterType = filterType;
    }

    /**
     * A free slot for caller data; it is not written to the parcel and not copied by clone.
     */
    public transient Object tag;

    public enum EffectObjectType {
        SCREEN,
        MASK,
        CHROMA,
    }

    public enum EffectMaskClipType {
        // 左右分两个窗口展示画面
        MASK_CLIP_LR,
        // 上下分两个窗口展示画面
        MASK_CLIP_TB
    }
}
