/*
 * Holds one image-based caption's settings and carries them through Android Parcels. These
 * settings are its source path and pixel size, timeline range, placement (a rectangle or four
 * corner points), rotation, fades, either a single animation or an animation list, a mask flag and
 * a filter list. Constructors either probe the file through the editor to learn its size, take a
 * given size, or copy another caption; chained setters then fill in the rest. writeToParcel leads
 * with a version tag and number so the Parcel constructor can gate newer fields, and it falls back
 * to an older untagged layout when the tag is absent. clone builds new lists, rectangles and
 * points, while the copy constructor shares the frame list, rectangle, animation and animation
 * list with its source.
 */
package com.alvaza.models.caption;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;
import com.alvaza.models.internal.IFrame;
import com.alvaza.utils.MiscUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * text精简版
 */
public class CaptionLiteObject implements Parcelable, VisualFilterInterface {

    /**
     * Parcel rebuilding goes through the protected Parcel constructor, which handles both the
     * tagged and the old untagged layout.
     */
    public static final Creator<CaptionLiteObject> CREATOR = new Creator<CaptionLiteObject>() {
        @Override
        public CaptionLiteObject createFromParcel(Parcel in) {
            return new CaptionLiteObject(in);
        }

        @Override
        public CaptionLiteObject[] newArray(int size) {
            return new CaptionLiteObject[size];
        }
    };
    /**
     * Written first by writeToParcel; if the first string read back differs, the Parcel
     * constructor treats the data as the old layout, and VER gates which optional fields are read.
     */
    private static final String VER_TAG = "180724SubObj";
    private static final int VER = 4;
    /**
     * 背后帧图 多个帧图组成的一个字幕的动画
     */
    private List<IFrame> mFrameList;

    /**
     * Selects which animation source applies: true after setAnimationList, false after
     * setCaptionAnimation; both sources stay stored either way.
     */
    private boolean bAnimTypeByAnimationList = false;
    protected String mPath;
    /**
     * 旋转角度
     */
    private int angle = 0;
    private int width;
    private int height;
    private float mStartTimeline;
    private float mEndTimeline;
    /**
     * 展示的位置
     */
    private RectF showRectF;
    /**
     * 字幕的淡入效果
     */
    private float mFadeIn = 0.0f;
    /**
     * 字幕的淡出
     */
    private float mFadeOut = 0.0f;
    private CaptionAnimation mCaptionAnimation;
    /**
     * 是否使用遮罩
     */
    private boolean mAppliedByMask;
    /**
     * 滤镜列表
     */
    private List<VisualFilterConfig> mFilterList;

    /**
     * Transient and not copied by clone or the copy constructor, so a tag never survives parceling
     * or copying.
     */
    private transient Object mTagObject = null;

    private transient Object mBindInternalObject = null;


    /**
     * Used only by clone, which fills every field itself.
     */
    private CaptionLiteObject() {
        mFrameList = new ArrayList<>();
        mAnimationObjectList = new ArrayList<>();
    }

    /**
     * The media object is opened only to read width and height and is released on every path,
     * including before the throw for a non-visual or unopenable file.
     */
    public CaptionLiteObject(Context context, String path) {
        mFrameList = new ArrayList<>();
        mAnimationObjectList = new ArrayList<>();
        MediaObject2 mediaObject = EnhanceVideoEditor.createMedia(context, path);
        if (mediaObject == null || !(mediaObject instanceof VisualM)) {
            if (mediaObject != null)
                mediaObject.release();
            throw new IllegalArgumentException("Invalid subtitle. path:" + path);
        }
        this.mPath = path;
        VisualM visualMedia = (VisualM) mediaObject;
        width = visualMedia.getWidth();
        height = visualMedia.getHeight();
        mediaObject.release();
    }

    /**
     * Reads the tagged layout in exactly the order writeToParcel writes it; only the
     * animation-type flag (ver 4), frame list (ver 3) and angle (ver 2) are optional, and every
     * later field is read for any tagged version.
     */
    protected CaptionLiteObject(Parcel in) {
        mFrameList = new ArrayList<>();
        mAnimationObjectList = new ArrayList<>();

        // Kept so the position can be rewound when the data turns out to be untagged, since the
        // tag check has already consumed a string.
        int start = in.dataPosition();
        String verTag = in.readString();
        boolean versioned = false;
        if (VER_TAG.equals(verTag)) {
            int ver = in.readInt();
            // Example: a ver 3 parcel skips the flag byte (flag stays false) but reads the frame
            // list, then the angle, then the rest.
            if (ver >= 4) {
                bAnimTypeByAnimationList = in.readByte() != 0;
            }
            if (ver >= 3) {

                mFrameList = in.createTypedArrayList(IFrame.CREATOR);
            }
            if (ver >= 2) {
                angle = in.readInt();
            }
            mPath = in.readString();
            width = in.readInt();
            height = in.readInt();
            mStartTimeline = in.readFloat();
            mEndTimeline = in.readFloat();
            showRectF = in.readParcelable(RectF.class.getClassLoader());
            mFadeIn = in.readFloat();
            mFadeOut = in.readFloat();

            mCaptionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
            mFilterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
            versioned = true;
            mAppliedByMask = in.readByte() != 0;
            mShowByRectF = in.readByte() != 0;
            mLt = in.readParcelable(PointF.class.getClassLoader());
            mRt = in.readParcelable(PointF.class.getClassLoader());
            mLb = in.readParcelable(PointF.class.getClassLoader());
            mRb = in.readParcelable(PointF.class.getClassLoader());

            mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
        }

        // The untagged case reads again from the start with the old layout.
        if (!versioned) {
            in.setDataPosition(start);
            readSupportParcel(in);
        }
    }

    /**
     * Shares the source's frame list, rectangle, animation and animation list, so changes to those
     * objects show in both; only the corner points and the filter list container are copied.
     */
    public CaptionLiteObject(CaptionLiteObject caption) {
        bAnimTypeByAnimationList = caption.bAnimTypeByAnimationList;
        mFrameList = caption.mFrameList;
        mPath = caption.getPath();
        width = caption.getWidth();
        height = caption.getHeight();
        mStartTimeline = caption.getTimelineStart();
        mEndTimeline = caption.getTimelineEnd();
        showRectF = caption.getShowRectF();
        mFadeIn = caption.getFadeInTime();
        mFadeOut = caption.getFadeOutTime();
        mCaptionAnimation = caption.getCaptionAnimation();
        mAnimationObjectList = caption.getAnimationList();

        mShowByRectF = caption.isShowByRectF();
        if (caption.mLt != null)
            mLt = new PointF(caption.mLt.x, caption.mLt.y);
        if (caption.mRt != null)
            mRt = new PointF(caption.mRt.x, caption.mRt.y);
        if (caption.mLb != null)
            mLb = new PointF(caption.mLb.x, caption.mLb.y);
        if (caption.mRb != null)
            mRb = new PointF(caption.mRb.x, caption.mRb.y);

        angle = caption.getAngle();
        mAppliedByMask = caption.isAppliedByMask();
        // A null source filter list ends up as a new empty list here; the declared exception is
        // only printed.
        try {
            changeFilterList(caption.getFilterList());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path must be non-empty and either begin with "asset" or name an existing file; width and
     * height are taken as given without checks.
     */
    public CaptionLiteObject(String path, int width, int height) {
        mFrameList = new ArrayList<>();
        this.mAnimationObjectList = new ArrayList<>();
        if (TextUtils.isEmpty(path) || (!path.startsWith("asset") && !new File(path).exists())) {
            throw new IllegalArgumentException("Invalid subtitle path.");
        }
        this.mPath = path;
        this.width = width;
        this.height = height;
    }

    public List<IFrame> getFrameList() {
        return mFrameList;
    }

    /**
     * Appends one frame whose duration is converted from seconds by MiscUtils.s2ms, so the call
     * order sets the frame order.
     */
    public void addMediaFilePath(float durationSec, String path) {
        mFrameList.add(new IFrame(MiscUtils.s2ms(durationSec), path));
    }

    @Override
    public String toString() {
        return "CaptionLiteObject{, mPath='" + mPath + "', mStartTimeline=" + mStartTimeline
                + ", mEndTimeline=" + mEndTimeline + ", showRectF=" + showRectF + "}";
    }

    /**
     * Only setShowPointFs changes this, to false; copying, cloning and parceling carry the value
     * over.
     */
    private boolean mShowByRectF = true;//是否用矩形框方式，默认使用
    // 4个点的字段
    private PointF mLt, mRt, mLb, mRb; // 四个点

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

    /**
     * 初始化绘制字幕的图片
     *
     * @param path          字幕图片PNG
     * @param width         字幕源宽(非拉伸)
     * @param height        字幕源高(非拉伸)
     * @param appliedByMask 字幕是否受遮罩影响
     * @param style         常见模板， {@link VisualFilterConfig}
     * @throws InvalidArgumentException
     */
    public CaptionLiteObject(String path, int width, int height, boolean appliedByMask,
                             int style)
            throws InvalidArgumentException {
        // Path checks run first via the delegated constructor; the style then becomes the only
        // filter, at strength 0.2.
        this(path, width, height);
        mAppliedByMask = appliedByMask;
        changeFilter(style, 0.2f);
    }


    /**
     * 字幕在时间线上的时间范围
     *
     * @param start 开始时间
     * @param end   结束时间
     */
    public CaptionLiteObject setTimelineRange(float start, float end) {
        // No ordering check between start and end.
        mStartTimeline = start;
        mEndTimeline = end;
        return this;
    }

    /**
     * 设置字幕贴图所要展示的区域
     *
     * @param shows 展示区域
     * @deprecated use {@link #setShowRectF(RectF)}
     */
    @Deprecated
    public CaptionLiteObject setShowRectangle(RectF shows) {
        return setShowRectF(shows);
    }

    /**
     * 设置字幕贴图所要展示的区域
     *
     * @param shows 展示区域
     */
    public CaptionLiteObject setShowRectF(RectF shows) {
        showRectF = shows;
        return this;
    }

    public int getAngle() {
        return angle;
    }

    /**
     * 设置旋转的角度
     */
    public CaptionLiteObject setAngle(int angle) {
        this.angle = angle;
        return this;
    }

    /**
     * 设置字幕展示在播放器的位置（四个顶点）
     */
    public CaptionLiteObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Keeps the caller's PointF objects themselves, so later changes the caller makes to them
        // show here; clone and the copy constructor make new points.
        this.mLt = lt;
        this.mRt = rt;
        this.mLb = lb;
        this.mRb = rb;
        mShowByRectF = false;
        return this;
    }

    /**
     * 设置字幕的淡入淡出
     *
     * @param keepFadeInTime  淡入时间
     * @param keepFadeOutTime 淡出时间
     */
    public CaptionLiteObject setFadeInOut(float keepFadeInTime, float keepFadeOutTime) {
        mFadeIn = keepFadeInTime;
        mFadeOut = keepFadeOutTime;
        return this;
    }

    /**
     * 设置动画，默认为null，表示不添加动画
     *
     * @param animation 动画类型
     */
    CaptionLiteObject setCaptionAnimation(CaptionAnimation animation) {
        // Package-private; leaves any animation list in place and only switches the flag back to
        // this single animation.
        bAnimTypeByAnimationList = false;
        mCaptionAnimation = animation;
        return this;
    }

    /**
     * 获取资源路径
     *
     * @return 路径
     */
    public String getPath() {
        return mPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getTimelineStart() {
        return mStartTimeline;
    }

    public float getTimelineEnd() {
        return mEndTimeline;
    }

    public RectF getShowRectF() {
        return showRectF;
    }

    public float getFadeInTime() {
        return mFadeIn;
    }

    public float getFadeOutTime() {
        return mFadeOut;
    }

    public CaptionAnimation getCaptionAnimation() {
        return mCaptionAnimation;
    }

    /**
     * 背景字幕是否受遮罩影响
     */
    public boolean isAppliedByMask() {
        return mAppliedByMask;
    }

    /**
     * 设置字幕是否受遮罩影响
     *
     * @param appliedByMask appliedByMask
     * @return this
     */
    public CaptionLiteObject setAppliedByMask(boolean appliedByMask) {
        this.mAppliedByMask = appliedByMask;
        return this;
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> config) throws InvalidArgumentException {
        // Reuses the existing list by clearing it; a null or empty config leaves an empty,
        // non-null list.
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }

        if (config != null && config.size() > 0) {
            mFilterList.addAll(config);
        }
    }

    /**
     * Whatever the overload, the list ends with at most one entry, built from the type and
     * strength values.
     */
    @Override
    public void changeFilter(int type, float... strength)
            throws InvalidArgumentException {
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }
        mFilterList.add(new VisualFilterConfig(type, strength));
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        if (mFilterList == null) {
            mFilterList = new ArrayList<>();
        } else {
            mFilterList.clear();
        }
        // A null config leaves the list empty rather than null.
        if (config != null) {
            mFilterList.add(config);
        }
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live list, which is null until a change method runs or a parcel or copy
        // supplies one.
        return mFilterList;
    }


    /**
     * 字幕的标记，相当于id之类的作用
     */
    public void setTag(Object obj) {
        mTagObject = obj;
    }

    /**
     * 获取tag标记
     */
    public Object getTag() {
        return mTagObject;
    }

    /**
     * 绑定内部引用对象
     */
    public void bindInternalObject(Object obj) {
        mBindInternalObject = obj;
    }

    public Object getBindInternalObject() {
        return mBindInternalObject;
    }

    private List<AnimationObject> mAnimationObjectList = new ArrayList<>();

    public List<AnimationObject> getAnimationList() {
        return mAnimationObjectList;
    }

    /**
     * Stores the given list itself and marks the list as the animation source.
     */
    public void setAnimationList(List<AnimationObject> list) {
        bAnimTypeByAnimationList = true;
        mAnimationObjectList = list;
    }

    public boolean isAnimTypeByAnimationList() {
        return bAnimTypeByAnimationList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must stay in step with the Parcel constructor's reads; the tag and VER come
     * first so that reader can choose its layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        dest.writeByte(bAnimTypeByAnimationList ? (byte) 1 : 0);

        dest.writeTypedList(mFrameList);

        dest.writeInt(angle);
        dest.writeString(mPath);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(mStartTimeline);
        dest.writeFloat(mEndTimeline);
        dest.writeParcelable(showRectF, flag);
        dest.writeFloat(mFadeIn);
        dest.writeFloat(mFadeOut);

        dest.writeParcelable(mCaptionAnimation, flag);
        dest.writeTypedList(mFilterList);
        dest.writeByte((byte) (mAppliedByMask ? 1 : 0));
        dest.writeByte((byte) (mShowByRectF ? 1 : 0));
        dest.writeParcelable(mLt, flag);
        dest.writeParcelable(mRt, flag);
        dest.writeParcelable(mLb, flag);
        dest.writeParcelable(mRb, flag);
        dest.writeTypedList(mAnimationObjectList);

    }

    /**
     * Frames are new list entries that point to the same IFrame objects, while filters and
     * animation objects are cloned one by one; tag and bound object are not carried.
     */
    @Override
    public CaptionLiteObject clone() {
        CaptionLiteObject clone = new CaptionLiteObject();
        clone.mFrameList = new ArrayList<>();

        clone.bAnimTypeByAnimationList = bAnimTypeByAnimationList;

        // Skipped when empty, leaving the clone an empty frame list either way.
        if (mFrameList != null && mFrameList.size() > 0) {
            clone.mFrameList.addAll(mFrameList);
        }

        clone.mPath = mPath;
        clone.angle = angle;
        clone.width = width;
        clone.height = height;
        clone.mStartTimeline = mStartTimeline;
        clone.mEndTimeline = mEndTimeline;
        if (mCaptionAnimation != null)
            clone.mCaptionAnimation = mCaptionAnimation.clone();
        clone.mFadeIn = mFadeIn;
        clone.mFadeOut = mFadeOut;
        clone.mAppliedByMask = mAppliedByMask;

        clone.mShowByRectF = mShowByRectF;
        if (showRectF != null) {
            clone.showRectF = new RectF(showRectF);
        }
        if (mLt != null)
            clone.mLt = new PointF(mLt.x, mLt.y);
        if (mRt != null)
            clone.mRt = new PointF(mRt.x, mRt.y);
        if (mLb != null)
            clone.mLb = new PointF(mLb.x, mLb.y);
        if (mRb != null)
            clone.mRb = new PointF(mRb.x, mRb.y);

        // An empty or null filter list leaves the clone's list null, unlike the copy constructor,
        // which yields an empty list.
        if (mFilterList != null && mFilterList.size() > 0) {
            clone.mFilterList = new ArrayList<>();
            for (int i = 0; i < mFilterList.size(); i++) {
                clone.mFilterList.add(mFilterList.get(i).clone());
            }
        }
        if (mAnimationObjectList != null && mAnimationObjectList.size() > 0) {


            // Adds to the empty list created by the private constructor.
            for (int i = 0, size = mAnimationObjectList.size(); i < size; i++) {
                clone.mAnimationObjectList.add(mAnimationObjectList.get(i).clone());
            }
        }
        return clone;
    }

    @Deprecated
    private void readSupportParcel(Parcel in) {
        mPath = in.readString();
        width = in.readInt();
        height = in.readInt();
        mStartTimeline = in.readFloat();
        mEndTimeline = in.readFloat();
        showRectF = in.readParcelable(RectF.class.getClassLoader());
        mFadeIn = in.readFloat();
        mFadeOut = in.readFloat();
        // Values discarded; the reads only advance the position.
        in.readInt();
        in.readInt();
        mCaptionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }


    /**
     * Returns null when the folder does not exist; otherwise returns a copy and never changes this
     * object.
     */
    public CaptionLiteObject moveToDraft(String dstFolderPath) {
        if (FileUtils.isExist(dstFolderPath)) {
            // A path that already contains the folder path is treated as already moved, so no file
            // is copied.
            if (getPath().contains(dstFolderPath)) {
                return new CaptionLiteObject(this);
            }

            // Example: path "/a/b.png" and folder "/d" copy the file to "/d/b.png", and the
            // returned copy points there.
            File srcFile = new File(getPath());
            File dstFile = new File(dstFolderPath, srcFile.getName());
            FileUtils.syncCopyFile(srcFile, dstFile, null);
            CaptionLiteObject liteObject = new CaptionLiteObject(this);
            liteObject.mPath = dstFile.getAbsolutePath();
            return liteObject;
        }
        return null;
    }
}
