/*
 * Holds one caption's state: its text style, its background frame or frame sequence, its timeline
 * range and its position as fractions of the player's word layout. While editing, a
 * CaptionDrawView is attached to that layout and every setter also pushes its value into the view.
 * Leaving edit mode or calling apply reads the view's geometry back into mCenterPointF,
 * mDisplayRectF, mScale and mRotateCaption. apply then renders an off-screen CaptionDrawView to a
 * PNG, wraps it in a CaptionLiteObject with a normalized show rectangle, and asks VirtualVideo to
 * update the caption. setVirtualVideo must come before editCaptionMode or apply, which throw
 * without a player and video. Parcel data starts with a version tag so that data written without
 * the header can still be read.
 */
package com.alvaza.models.caption;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.widget.CaptionDrawView;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.modal.OverlayImage;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.utils.build.PathBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 字幕对象类 内部存储了字幕素材对象列表
 */
public class CaptionObject implements Parcelable {
    /**
     * Stored alignment codes; setTextAlignment clamps any input into 0..2, and getAlignment maps 0
     * to ALIGN_NORMAL, 2 to ALIGN_OPPOSITE and 1 to ALIGN_CENTER.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    //居中
    public static final int TEXT_ALIGNMENT_CENTER = 1;
    //居右
    public static final int TEXT_ALIGNMENT_RIGHT = 2;
    public static final float MIN_SCALE = 0.01f;
    public static final float MAX_SCALE = 10.8f;
    private static final String TAG = "CaptionObject";
    /**
     * writeToParcel writes VER_TAG and VER first; the Parcel constructor uses the tag to tell
     * versioned data from data with no header, and uses VER to decide which extra fields to read.
     */
    private static final String VER_TAG = "191224CaptionObj";
    private static final int VER = 4;
    /**
     * Both methods delegate to the Parcel constructor and plain array allocation, so reading must
     * follow the field order written by writeToParcel.
     */
    public static final Creator<CaptionObject> CREATOR = new Creator<CaptionObject>() {
        @Override
        public CaptionObject createFromParcel(Parcel source) {
            return new CaptionObject(source);
        }

        @Override
        public CaptionObject[] newArray(int size) {
            return new CaptionObject[size];
        }
    };
    private transient Object mTag;
    /**
     * 绑定的内部对象
     */
    private transient Object mBindInternalObject;
    /**
     * Display range. setTimelineRange copies it into every lite object, and createSubObject copies
     * it into each new one.
     */
    private float mStartTimeline;
    private float mEndTimeline;
    /**
     * Held as copies made by setTextAnim and setImageAnim; createSubObject gives a rendered object
     * mTextAnim for text renders and mImageAnim otherwise.
     */
    private CaptionAnimation mTextAnim;
    private CaptionAnimation mImageAnim;

    /**
     * Parceled as its ordinal, or -1 when null; the Parcel constructor maps -1 back to null.
     */
    private CaptionType mCaptionType = CaptionType.sub;

    //实时可移动对象
    private transient CaptionDrawView mView;
    //其中 0 为图片  1 为文字
    private ArrayList<CaptionLiteObject> list;
    /**
     * Set by apply. updateCaption does nothing until this is true, so an unapplied caption is
     * never pushed to the engine.
     */
    private boolean applied;
    /**
     * Pixel center: parentSize times mCenterPointF, truncated. For example, a 1080x1920 parent
     * with center (0.5, 0.5) gives (540, 960).
     */
    private Point mImageCenterPoint;
    //字幕中心点 相对坐标
    private PointF mCenterPointF;
    @Deprecated
    private transient Rect mTextRect;
    @Deprecated
    private transient int mTextHeight;
    /**
     * Cached scale. getScale refreshes it from the view while editing, so read it through getScale
     * rather than directly.
     */
    private float mScale;
    @Deprecated
    private float mScaleCaption;
    private float mRotateCaption;
    //输出目标参数新预览参数
    private int mOutVideoWidth;
    /**
     * Output video size set by setNewPreviewSize, stored with mOutVideoWidth. When either is 0,
     * createSubObject falls back to the player's video size.
     */
    private int mOutVideoHeight;
    /**
     * Starts at 1x1, so saveDisplay and the pixel conversions have a nonzero divisor before
     * setParentSize runs.
     */
    private Point parentSize = new Point(1, 1);
    //显示区域 相对坐标
    private RectF mDisplayRectF = new RectF();

    //范围
    private RectF mShowRectF = new RectF(0.3f, 0.3f, 0.6f, 0.7f);

    /**
     * Pixel version of mShowRectF. The constructor scales it by 640, and applyParams recomputes it
     * from the word layout size. Example: the default 0.3, 0.3, 0.6, 0.7 becomes (192, 192, 384,
     * 448).
     */
    private Rect mShowRect;

    private String mText;
    /**
     * When non-null, updateText prefers this over mText, so spans reach the view; setText(String)
     * clears it.
     */
    private transient CharSequence mCharSequence;
    /**
     * Defaults to true. Only new views see changes, because setAutoWrap does not touch mView.
     */
    private boolean bAutoWrap;
    private int mTextAlign;
    private boolean mIsShadow;
    private boolean mBold;
    private boolean mItalic;
    private int mTextColor;
    private int mTextColorAlpha;
    private int mTextStrokeAlpha;
    private float mTextStrokeWidth;
    private int mStrokeColor;

    private int mShadowColor;
    //最多等于20
    private float mShadowWidth;
    private int mBGColor;
    private float mFontSize;
    private String mFontPath;
    /**
     * Text area as fractions of the frame image, passed to each CaptionDrawView and to
     * setFrameParams.
     */
    private RectF mTextRectF = new RectF(0.01f, 0.01f, 0.99f, 0.99f);

    /**
     * Style scale passed to every view. setFrameArray sets it to its scale argument through
     * updateStyleDisf.
     */
    private  float mStyleDisf;
    /**
     * Frame entries. Copies re-key them 0..n-1 by position. apply renders only when the entry at
     * key 0 exists as a file.
     */
    private SparseArray<FrameInfo> frameArray = new SparseArray<>();
    private ArrayList<TimeArray> timeArrays = new ArrayList<>();
    private int type;//0是九宫格  1是左右  2上下
    /**
     * When true, setFrameArray requires a non-empty ninePitchF.
     */
    private boolean lashen = false;
    private boolean onlyone = false;
    //拉伸区域 相对坐标
    private RectF mNinePitchF = new RectF(0.1f, 0.1f, 0.99f, 0.99f);
    @Deprecated
    private transient Rect mNinePitch = new Rect(1, 1, 2, 2);

    /**
     * setFrameArray sets this to the path of the first frame entry.
     */
    private String mBgPath = null;

    @Deprecated
    private transient int pid = 0;
    //是否被移动过
    private boolean isMoved = false;
    /**
     * Shared reference set by setAnimList; the copy constructor and clone copy it only when it is
     * non-empty.
     */
    private List<AnimationObject> mAnimationObjectList;

    /**
     * Together with mPlayer, it must be non-null for editCaptionMode and apply; both are set by
     * setVirtualVideo.
     */
    private transient VirtualVideo mVirtualVideo;
    private transient VirtualVideoView mPlayer;

    /**
     * Point list saved from the view on quit or render, so getListPoint still has a value outside
     * edit mode.
     */
    private List<PointF> mBackupListPointF = null;

    /**
     * Sets defaults: white text, centered and wrapped, font size 14, transparent stroke and
     * shadow, scale 1, center (0.5, 0.5), and an empty lite object list.
     */
    public CaptionObject() {
        list = new ArrayList<>();
        mIsShadow = false;
        mBold = false;
        mItalic = false;
        mBGColor = 0;
        bAutoWrap = true; // 自动换行
        mTextColor = Color.WHITE;
        mTextColorAlpha = 255;
        mTextStrokeAlpha = 255;
        mTextStrokeWidth = 2f;
        mStrokeColor = Color.TRANSPARENT;
        mShadowColor = Color.TRANSPARENT;
        mShadowWidth = 2f;
        mScale = 1;
        mStyleDisf =1;
        // Provisional pixel rectangle on a 640 base; applyParams replaces it with real layout
        // pixels before any view is built.
        mShowRect = new Rect((int) (mShowRectF.left * 640.0f), (int) (mShowRectF.top * 640.0f), (int) (mShowRectF.right * 640.0f), (int) (mShowRectF.bottom * 640.0f));
        mTextAlign = TEXT_ALIGNMENT_CENTER;
        mFontSize = 14f;
        frameArray = new SparseArray<>();
        timeArrays = new ArrayList<>();
        mCenterPointF = new PointF(.5f, .5f);
        mTextRect = new Rect();
        isMoved = false;
        mImageCenterPoint = new Point();
        applied = false;
    }

    /**
     * this() runs first, so fields missing from an older layout keep their constructor defaults.
     */
    protected CaptionObject(Parcel in) {
        this();
        // The position is saved so that data with no version header can be rewound and read from
        // its first field.
        int oldPosition = in.dataPosition();
        String tag = in.readString();
        if (VER_TAG.equals(tag)) {
            int ver = in.readInt();
            // The blocks are read from the newest version down, the same order writeToParcel
            // writes them. A version-4 parcel reads all four blocks.
            if (ver >= 4) {
                mAnimationObjectList = in.createTypedArrayList(AnimationObject.CREATOR);
            }
            if (ver >= 3) {
                bAutoWrap = in.readByte() != 0;
            }
            if (ver >= 2) {
                mBackupListPointF = in.createTypedArrayList(PointF.CREATOR);
            }
            if (ver >= 1) {
                mShadowColor = in.readInt();
                mShadowWidth = in.readFloat();
                mBGColor = in.readInt();
            }
        } else {
            // Without the tag, the string just read was really the start of the old layout, so
            // reading restarts and shadow and background values stay at their defaults.
            in.setDataPosition(oldPosition);
        }

        mStartTimeline = in.readFloat();
        mEndTimeline = in.readFloat();
        mTextAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());
        mImageAnim = in.readParcelable(CaptionAnimation.class.getClassLoader());

        // -1 stands for a null type; any other value indexes CaptionType.values().
        int captionType = in.readInt();
        this.mCaptionType = captionType == -1 ? null : CaptionType.values()[captionType];
        this.parentSize = in.readParcelable(Point.class.getClassLoader());
        this.mDisplayRectF = in.readParcelable(RectF.class.getClassLoader());
        this.mScale = in.readFloat();
        this.mShowRectF = in.readParcelable(RectF.class.getClassLoader());
        this.mShowRect = in.readParcelable(Rect.class.getClassLoader());
        this.list = in.createTypedArrayList(CaptionLiteObject.CREATOR);
        this.mText = in.readString();
        this.mTextAlign = in.readInt();
        this.mIsShadow = in.readByte() != 0;
        this.mBold = in.readByte() != 0;
        this.mItalic = in.readByte() != 0;
        this.mTextColor = in.readInt();
        this.mTextColorAlpha = in.readInt();
        this.mTextStrokeAlpha = in.readInt();
        this.mTextStrokeWidth = in.readFloat();
        this.mStrokeColor = in.readInt();
        this.mFontSize = in.readFloat();
        this.mFontPath = in.readString();
        this.mTextRectF = in.readParcelable(RectF.class.getClassLoader());
        this.frameArray = in.readSparseArray(FrameInfo.class.getClassLoader());
        this.timeArrays = new ArrayList<>();
        // readList fills the fresh list in place, in the order writeList wrote it.
        in.readList(this.timeArrays, TimeArray.class.getClassLoader());
        this.type = in.readInt();
        this.lashen = in.readByte() != 0;
        this.onlyone = in.readByte() != 0;
        this.mCenterPointF = in.readParcelable(PointF.class.getClassLoader());
        this.mTextRect = in.readParcelable(Rect.class.getClassLoader());
        this.mTextHeight = in.readInt();
        this.mNinePitch = in.readParcelable(Rect.class.getClassLoader());
        this.mNinePitchF = in.readParcelable(RectF.class.getClassLoader());
        this.mBgPath = in.readString();
        this.pid = in.readInt();
        this.mScaleCaption = in.readFloat();
        this.mRotateCaption = in.readFloat();
        this.mImageCenterPoint = in.readParcelable(Point.class.getClassLoader());
        this.applied = in.readByte() != 0;
        this.isMoved = in.readByte() != 0;
        this.mStyleDisf = in.readFloat();
    }

    /**
     * A null source leaves the defaults from this(). Otherwise the style, frame, position and lite
     * objects are copied; the view, tag and bound object are not.
     */
    public CaptionObject(CaptionObject object) {
        this();
        if (null == object)
            return;

        // Shallow copy taken only when the list is non-empty; otherwise the field stays null.
        if (null != object.mAnimationObjectList && object.mAnimationObjectList.size() > 0) {
            this.mAnimationObjectList = new ArrayList<>();
            this.mAnimationObjectList.addAll(object.mAnimationObjectList);
        }
        this.bAutoWrap = object.bAutoWrap;

        // The copy shares the video and player, and the parent size taken from it, but has no
        // view, so it starts outside edit mode.
        this.mVirtualVideo = object.mVirtualVideo;
        this.mPlayer = object.mPlayer;
        this.parentSize = new Point(object.parentSize);
        this.isMoved = object.isMoved;
        // list is still empty at this point, so these setters only store copies of the animations
        // and touch no lite object.
        this.setTextAnim(object.mTextAnim);
        this.setImageAnim(object.mImageAnim);
        this.mStartTimeline = object.mStartTimeline;
        this.mEndTimeline = object.mEndTimeline;
        this.mCaptionType = object.mCaptionType;
        this.mScale = object.mScale;
        // Values are copied into the rectangles that this() created, so the source's instances are
        // never shared.
        if (null != object.mShowRectF) {
            this.mShowRectF.set(object.mShowRectF);
        }
        if (null != object.mShowRect) {
            this.mShowRect.set(object.mShowRect);
        }
        this.mText = object.mText;
        this.mTextAlign = object.mTextAlign;
        this.mIsShadow = object.mIsShadow;
        this.mBold = object.mBold;
        this.mItalic = object.mItalic;
        this.mTextColor = object.mTextColor;
        this.mTextColorAlpha = object.mTextColorAlpha;
        this.mTextStrokeAlpha = object.mTextStrokeAlpha;
        this.mTextStrokeWidth = object.mTextStrokeWidth;
        this.mStrokeColor = object.mStrokeColor;
        this.mFontSize = object.mFontSize;
        this.mFontPath = object.mFontPath;
        this.mTextRectF = new RectF(object.mTextRectF);
        // Entries are re-keyed by position (0, 1, 2 …), whatever their keys in the source, while
        // the FrameInfo objects themselves are shared.
        this.frameArray = new SparseArray<>();
        if (null != object.frameArray) {
            int size = object.frameArray.size();
            for (int i = 0; i < size; i++) {
                this.frameArray.append(i, object.frameArray.valueAt(i));
            }
        }
        this.timeArrays = new ArrayList<>();
        if (null != object.timeArrays) {
            this.timeArrays.addAll(object.timeArrays);
        }
        this.type = object.type;
        this.lashen = object.lashen;
        this.onlyone = object.onlyone;
        if (null != object.mCenterPointF) {
            this.mCenterPointF = new PointF(object.mCenterPointF.x, object.mCenterPointF.y);
        }
        if (null != object.mTextRect) {
            this.mTextRect = new Rect(object.mTextRect);
        }
        this.mTextHeight = object.mTextHeight;
        if (null != object.mNinePitch) {
            this.mNinePitch.set(object.mNinePitch);
        }
        if (null != object.mNinePitchF) {
            this.mNinePitchF.set(object.mNinePitchF);
        }
        this.mBgPath = object.mBgPath;
        this.pid = object.pid;
        this.mScaleCaption = object.mScaleCaption;
        this.mRotateCaption = object.mRotateCaption;
        if (null != object.mImageCenterPoint) {
            this.mImageCenterPoint = new Point(object.mImageCenterPoint);
        }
        if (null != object.mDisplayRectF) {
            this.mDisplayRectF.set(object.mDisplayRectF);
        }
        this.mStyleDisf = object.mStyleDisf;
        // The CharSequence reference is shared, not copied.
        this.mCharSequence = object.mCharSequence;
        this.mShadowColor = object.mShadowColor;
        this.mShadowWidth = object.mShadowWidth;
        this.mBGColor = object.mBGColor;

        // Points are copied one by one, so changes to the source's list do not reach this copy.
        if (null != object.mBackupListPointF) {
            int size = object.mBackupListPointF.size();
            mBackupListPointF = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                PointF xyPointF = object.mBackupListPointF.get(i);
                this.mBackupListPointF.add(new PointF(xyPointF.x, xyPointF.y));
            }
        }

        this.applied = object.applied;
        // Each lite object is cloned, and the cloned list replaces whatever this() left.
        if (list != null && object.list != null) {
            list.clear();
            int size = object.list.size();
            for (int i = 0; i < size; i++) {
                list.add(object.list.get(i).clone());
            }
        }
    }

    /**
     * Starts from defaults and copies only the fields assigned below. Others, such as text color,
     * font, alignment, rotation, mShowRectF and the frame type, keep constructor values, so the
     * copy constructor is the fuller copy.
     */
    @Override
    public CaptionObject clone() {
        CaptionObject clone = new CaptionObject();
        clone.applied = applied;
        if (null != this.mAnimationObjectList && this.mAnimationObjectList.size() > 0) {
            clone.mAnimationObjectList = new ArrayList<>();
            clone.mAnimationObjectList.addAll(this.mAnimationObjectList);
        }
        clone.bAutoWrap = bAutoWrap;
        clone.mBGColor = mBGColor;
        clone.mShadowColor = mShadowColor;
        clone.mShadowWidth = mShadowWidth;
        clone.mStrokeColor=mStrokeColor;
        clone.mStartTimeline = mStartTimeline;
        clone.mEndTimeline = mEndTimeline;
        clone.mScale = mScale;
        clone.mOutVideoWidth = mOutVideoWidth;
        clone.mOutVideoHeight = mOutVideoHeight;
        clone.mDisplayRectF = new RectF(mDisplayRectF);
        clone.mShowRect = new Rect(mShowRect);
        // Like the copy constructor, frames are re-keyed 0..n-1 and the FrameInfo instances are
        // shared.
        if (frameArray != null) {
            int size = frameArray.size();
            for (int i = 0; i < size; i++) {
                clone.frameArray.append(i, frameArray.valueAt(i));
            }
        }
        clone.timeArrays.addAll(timeArrays);
        clone.mCenterPointF = new PointF(mCenterPointF.x, mCenterPointF.y);

        clone.parentSize = new Point(parentSize);
        clone.mCharSequence = mCharSequence;
        clone.mText = mText;
        clone.mBgPath = mBgPath;
        clone.mCaptionType = mCaptionType;

        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                clone.list.add(list.get(i).clone());
            }
        }

        if (null != mBackupListPointF) {
            int size = mBackupListPointF.size();
            clone.mBackupListPointF = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                PointF xyPointF = mBackupListPointF.get(i);
                clone.mBackupListPointF.add(new PointF(xyPointF.x, xyPointF.y));
            }
        }
        return clone;
    }

    /**
     * The fields are assigned before the null check, so a failing call still overwrites them. The
     * parent size comes from the word layout, whose width and height are 0 until it has been laid
     * out.
     */
    public void setVirtualVideo(VirtualVideo virtualVideo, VirtualVideoView previewPlayer) throws InvalidArgumentException {
        mVirtualVideo = virtualVideo;
        mPlayer = previewPlayer;
        if (null == mVirtualVideo || null == mPlayer)
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        setParentSize(mPlayer.getWordLayout().getWidth(), mPlayer.getWordLayout().getHeight());
    }

    public void setParentSize(int previewWidth, int previewHeight) {
        parentSize.set(previewWidth, previewHeight);
    }

    public Point getParentSize() {
        // Returns a copy, so callers cannot change the stored size.
        return null != parentSize ? new Point(parentSize) : null;
    }

    /**
     * 允许在播放或完成后或者任意状态都支持动画效果的设置
     */
    public void setTextAnim(CaptionAnimation animationInfo) {
        // The stored value is a copy, but the last lite object receives the argument itself, and
        // only when there are at least two lite objects. apply adds at most one, so after apply
        // only the stored copy changes.
        mTextAnim = null != animationInfo ? new CaptionAnimation(animationInfo) : null;
        int size = list.size();
        if (size >= 2) {
            CaptionLiteObject liteObject = list.get(size - 1);
            liteObject.setCaptionAnimation(animationInfo);
        }
    }

    /**
     * 允许在播放或完成后或者任意状态都支持动画效果的设置
     */
    public void setImageAnim(CaptionAnimation animationInfo) {
        // The image animation goes to the first lite object under the same two-object condition as
        // setTextAnim.
        mImageAnim = null != animationInfo ? new CaptionAnimation(animationInfo) : null;
        if (list.size() >= 2) {
            CaptionLiteObject liteObject = list.get(0);
            liteObject.setCaptionAnimation(animationInfo);
        }
    }

    /**
     * 允许在播放或完成后或者任意状态都支持动画效果的设置
     */
    public void setAnimList(List<AnimationObject> animList) {
        // The list is stored by reference, and the same list is handed to the first two lite
        // objects.
        this.mAnimationObjectList = animList;
        if (list.size() >= 2) {
            CaptionLiteObject imageObject = list.get(0);
            imageObject.setAnimationList(animList);

            CaptionLiteObject textObject = list.get(1);
            textObject.setAnimationList(animList);
        }
    }

    public List<AnimationObject> getAnimationObjectList() {
        return mAnimationObjectList;
    }

    public CaptionType getCaptionType() {
        return mCaptionType;
    }

    public void setCaptionType(CaptionType captionType) {
        mCaptionType = captionType;
    }

    /**
     * 是否正在编辑
     */
    public boolean isEditing() {
        return (null != mView);
    }

    /**
     * 编辑字幕模式
     */
    public void editCaptionMode() throws InvalidArgumentException {
        // Both bindings are required because the view needs the player's context and layout, and
        // apply later needs the video.
        if (null == mPlayer || null == mVirtualVideo)
            throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
        // Editing again first tears down the current view through a non-preview quit, which may
        // push an update to the engine before the view is rebuilt.
        if (isEditing()) quitEditCaptionMode(false);
        // applyParams recomputes mShowRect and mCenterPointF from the current layout size before
        // the view is built from them.
        applyParams();
        if (null == mView) {
            // Converts the relative center into layout pixels. For example, (0.25, 0.5) on
            // 1000x800 gives (250, 400).
            mImageCenterPoint.set((int) (parentSize.x * mCenterPointF.x),
                    (int) (parentSize.y * mCenterPointF.y));
            // mView is still null here, so this returns the cached mScale.
            float scale = getScale();
            mView = new CaptionDrawView(
                    mPlayer.getContext(), 0.0f, getText(), getTextColor(),
                    getFontFilePath(),
                    mStyleDisf, new Point(parentSize), new Point(mImageCenterPoint),
                    (int) getFontSize(), mStrokeColor, mBgPath,
                    type, mTextRectF, lashen,
                    onlyone, frameArray, timeArrays,
                    mCaptionType,
                    new PointF(mCenterPointF.x, mCenterPointF.y),
                    mNinePitchF,
                    getAlignment(), new Rect(mShowRect),
                    mTextColorAlpha,
                    mTextStrokeAlpha,
                    mTextStrokeWidth,
                    mBold, mItalic, mIsShadow,
                    mShadowColor, mShadowWidth, mBGColor, bAutoWrap);
            // Frame parameters are applied again after construction, before the text, alignment,
            // color, scale, center and rotation are set, matching the order draw2PNG uses.
            mView.setFrameParams(type, mTextRectF, frameArray, timeArrays, lashen,
                    onlyone,
                    new PointF(mCenterPointF.x, mCenterPointF.y),
                    mNinePitchF, mShowRect,mStyleDisf,bAutoWrap);
            updateText(mView);
            mView.setAlignment(getAlignment());
            mView.setTextColor(getTextColor());
            mView.setScale(scale);
            mView.setCenter(new Point(mImageCenterPoint));
            mView.setRotate(getRotateCaption());
            // Attaching the view to the word layout is what makes isEditing true and routes later
            // setters to it.
            mPlayer.getWordLayout().addView(mView);
            // Tags the view with this caption so code that holds only the view can find it.
            mView.setTag(this);
        }
    }

    public void onResume() {
        if (null != mView) {
            mView.invalidate();
        }
    }

    public List<PointF> getListPoint() {
        // While editing, the live view's points are returned; otherwise the list saved at the last
        // quit or render, which can be null.
        return null != mView ? mView.getListPoint() : mBackupListPointF;
    }

    public void updatePointFList(List<PointF> listPointF) {
        mBackupListPointF = listPointF;
    }

    /**
     * 删除字幕
     */
    public void removeCaption() {
        // Without both bindings the caption is only logged and not removed.
        if (null == mVirtualVideo || null == mPlayer) {
            Log.e(TAG, "removeCaption: 没有绑定虚拟视频或播放器");
            return;
        }
        mVirtualVideo.deleteCaption(mPlayer, this);
    }

    /**
     * 退出字幕模式
     *
     * @param isPreview 为true时应用字幕并刷新播放器
     */
    public void quitEditCaptionMode(boolean isPreview) {
        quitEditCaptionMode(isPreview, true);
    }

    /**
     * 退出字幕模式
     *
     * @param isPreview       为true时应用字幕并刷新播放器
     * @param isUpdateCaption 不应用时是否更新字幕
     */
    public void quitEditCaptionMode(boolean isPreview, boolean isUpdateCaption) {
        // Geometry is read back only when the layout exists; the point list is saved and the view
        // is recycled in either case.
        if (null != mView) {
            if (null != mPlayer) {
                if (null != mPlayer.getWordLayout()) {
                    // saveDisplay turns the view bounds into fractions. Example: left 270 and
                    // right 810 on a width of 1080 give 0.25 and 0.75, so the center x becomes
                    // 0.5.
                    saveDisplay();
                    mCenterPointF = new PointF(mDisplayRectF.centerX(),
                            mDisplayRectF.centerY());
                    mImageCenterPoint.set((int) (parentSize.x * mCenterPointF.x),
                            (int) (parentSize.y * mCenterPointF.y));
                    mScale = mView.getScale();
                    mRotateCaption = mView.getRotate();
                    mShadowColor = mView.getShadowColor();
                    mCharSequence = mView.getText();
                    // Edits made in the view replace the stored text, with spans kept in
                    // mCharSequence.
                    mText = mCharSequence.toString();
                    mFontPath = mView.getFontPath();
                    mPlayer.getWordLayout().removeView(mView);
                } else {
                    Log.e(TAG, "quitEditCaptionMode: >>wordlayout is null");
                }
            }
            mBackupListPointF = mView.getListPoint();
            // After recycle the field is cleared, so isEditing returns false and the setters stop
            // forwarding.
            mView.recycle();
            mView = null;
        }

        // Preview renders a new PNG and updates the engine through apply. Failures, such as
        // InvalidArgumentException when nothing is bound, are only printed.
        if (isPreview) {
            try {
                apply();
                if (null != mPlayer)
                    mPlayer.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The non-preview path skips rendering and pushes the existing lite objects, and only
            // when isUpdateCaption is true.
            if (null != mVirtualVideo && isUpdateCaption) {
                updateCaption(mVirtualVideo);
            }
            if (null != mPlayer)
                mPlayer.refresh();
        }
    }

    /**
     * Bounds are taken relative to parentSize. Outside edit mode mDisplayRectF keeps its last
     * value.
     */
    private void saveDisplay() {
        final float width = parentSize.x + 0.0f;
        final float height = parentSize.y + 0.0f;
        if (null != mView) {
            float left = mView.getLeft() / width;
            float top = mView.getTop() / height;
            float right = mView.getRight() / width;
            float bottom = mView.getBottom() / height;
            mDisplayRectF.set(left, top, right, bottom);
        }
    }

    /**
     * 获取当前字幕位置的 区域((相对坐标))
     */
    public RectF getCaptionDisplayRectF() {
        // Refreshes the rectangle from the view while editing, then returns a copy.
        saveDisplay();
        return new RectF(mDisplayRectF);
    }

    /**
     * 获取图形大小缩放
     */
    public float getScale() {
        // While editing, the view's scale is authoritative and is cached into mScale on each call.
        if (null != mView) {
            mScale = mView.getScale();
            return mScale;
        }
        return mScale;
    }

    /**
     * 画面大小缩放
     */
    public void setScale(float scale) {
        mScale = scale;
        if (null != mView)
            mView.setScale(scale);
    }

    /**
     * 画面大小缩放偏移
     */
    public void offSetScale(float offSet) {
        // Only the live view is changed; mScale catches up on the next getScale or quit.
        if (0.0f == offSet) return;
        if (null != mView) {
            mView.offsetScale(offSet);
        }
    }

    /**
     * 销毁帧序列资源
     */
    public void recycle() {
        // The bound object must be a HashMap whose values are OverlayImage lists; anything else
        // fails the cast. Each item is released, the map is emptied and the binding is cleared.
        // The lite object list is cleared even when nothing is bound.
        Object obj = getBindInternalObject();
        if (null != obj) {
            HashMap<?, ArrayList<OverlayImage>> map = (HashMap<?, ArrayList<OverlayImage>>) obj;
            for (Map.Entry<?, ArrayList<OverlayImage>> entry : map.entrySet()) {
                if (null != entry) {
                    ArrayList<OverlayImage> items = entry.getValue();
                    for (OverlayImage item : items) {
                        if (null != item) {
                            item.release();
                        }
                    }
                }
            }
            map.clear();
            bindInternalObject(null);
        }
        // Clearing the list means a later updateCaption pushes no rendered objects until apply
        // runs again.
        list.clear();
    }

    /**
     * 应用字幕 并 刷新
     */
    public void apply() throws InvalidArgumentException {
        apply(true);
    }

    /**
     * 应用字幕
     *
     * @param update 是否同时更新字幕
     */
    public void apply(boolean update) throws InvalidArgumentException {
        if (null == mPlayer || null == mVirtualVideo)
            throw new InvalidArgumentException("apply   invalid  player. .");
        // Setting isMoved makes later applyParams calls take the center from mDisplayRectF instead
        // of mShowRectF.
        isMoved = true;
        float width = parentSize.x;
        float height = parentSize.y;
        float scale = getScale();
        // Pivot in layout pixels. For example, center (0.5, 0.3) on 1080x1920 gives (540, 576).
        Point pivotPoint = new Point((int) (mCenterPointF.x * width), (int) (mCenterPointF.y * height));
        CaptionLiteObject sub = null;
        // A PNG is rendered only when frame key 0 points to an existing file. Otherwise sub stays
        // null and addSub leaves the list empty.
        if (frameArray.size() >= 1 && FileUtils.isExist(frameArray.get(0).path))
            sub = draw2PNG(pivotPoint, scale, CaptionDrawView.RenderState.STATE_SAVE, width, height);
        addSub(sub, null);
        applied = true;
        // updateCaption itself also skips the engine while the player is playing.
        if (update) {
            if (null != mVirtualVideo)
                updateCaption(mVirtualVideo);
        }
    }

    /**
     * 将字幕绘制为图片并创建素材对象
     */
    private CaptionLiteObject draw2PNG(Point pivotPoint, float scale, CaptionDrawView.RenderState state, float width, float height) {
        // Builds an off-screen view with the same parameters as the editing view, centered at the
        // pivot, so the saved image matches what was previewed.
        CaptionDrawView captionImage = new CaptionDrawView(
                mPlayer.getContext(), 0.0f, getText(), getTextColor(),
                getFontFilePath(), mStyleDisf,
                new Point(parentSize), new Point(pivotPoint), (int) getFontSize(), mStrokeColor,
                mBgPath, type, mTextRectF, lashen,
                onlyone, frameArray, timeArrays, mCaptionType,
                new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF,
                getAlignment(), new Rect(mShowRect), mTextColorAlpha,
                mTextStrokeAlpha,
                mTextStrokeWidth,
                mBold, mItalic, mIsShadow,
                mShadowColor, mShadowWidth, mBGColor, bAutoWrap);
        // The render state is set before layout and saving; apply passes only STATE_SAVE.
        captionImage.setRenderState(state);
        captionImage.setFrameParams(type, mTextRectF, frameArray, timeArrays, lashen,
                onlyone,
                new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect,mStyleDisf,bAutoWrap);
        updateText(captionImage);
        captionImage.setAlignment(getAlignment());
        captionImage.setTextColor(getTextColor());
        captionImage.setScale(scale);
        captionImage.setCenter(pivotPoint);
        captionImage.setRotate(getRotateCaption());
        // The view's layout bounds in parent pixels; they are also stored in mDisplayRectF as
        // fractions of width and height.
        Rect displayRect = new Rect(captionImage.getLeft(), captionImage.getTop(), captionImage.getRight(),
                captionImage.getBottom());
        mDisplayRectF.set(displayRect.left / width, displayRect.top / height, displayRect.right / width,
                displayRect.bottom / height);

        boolean isText = state == CaptionDrawView.RenderState.STATE_SAVE_TEXT;
        // The name is made unique from hashCode and nanoTime, with prefix "sub_text_" for text
        // renders and "sub_" otherwise.
        String savePath = PathBuilder.createFilePath((isText ? "sub_text_" : "sub_") + getId() + "_" + System.nanoTime(), "png");
        Rect textRect = new Rect();
        // saveToFile writes the PNG and fills textRect with the text bounds relative to the view.
        captionImage.saveToFile(savePath, textRect);
        mBackupListPointF = captionImage.getListPoint();
        captionImage.recycle();
        // 文字范围
        int left = displayRect.left + textRect.left;
        int top = displayRect.top + textRect.top;
        int right = left + textRect.width();
        int bottom = top + textRect.height();
        RectF rectF = new RectF(left / width, top / height, right / width, bottom / height);
        return createSubObject(savePath, displayRect, isText, width, height, rectF);
    }

    public void setNewPreviewSize(int w, int h) {
        mOutVideoWidth = w;
        mOutVideoHeight = h;
    }

    /**
     * 创建字幕素材对象
     */
    private CaptionLiteObject createSubObject(String path, Rect displayRect, boolean isText, float width, float height,
                                              RectF rectF) {
        // The new object gets the caption's timeline, the normalized show rectangle, the matching
        // animation and the negated rotation.
        CaptionLiteObject captionObjectLite = new CaptionLiteObject(null, path);
        captionObjectLite.setTimelineRange(getTimelineStart(), getTimelineEnd());
        RectF showRect = new RectF();
        // In KEEP_ASPECTRATIO_EXPANDING mode the video covers the layout and is cropped. The pixel
        // rectangle is shifted by half the overflow and normalized to the scaled video size.
        // Example: a 1000x1000 layout with 1920x1080 output gives vcHeight 1000, vcWidth about
        // 1777.8 and offsetX 388, so a left edge of 100 becomes 488 / 1777.8, about 0.275.
        if (mPlayer.getAspectRatioFitMode() ==
                AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            // The player's video size is used only when no output size was given through
            // setNewPreviewSize.
            if (0 == mOutVideoWidth || 0 == mOutVideoHeight) {
                mOutVideoWidth = mPlayer.getVideoWidth();
                mOutVideoHeight = mPlayer.getVideoHeight();
            }

            // With zero tolerance, only exactly equal aspect ratios skip the crop adjustment.
            final float tolerance = 0.0f;
            final float vcWhRate = (float) (mOutVideoWidth) / (float) (mOutVideoHeight);
            final float lyWhRate = width / height;
            if (!(lyWhRate + tolerance >= vcWhRate && vcWhRate >= lyWhRate - tolerance)) {
                float vcWidth;
                float vcHeight;
                // The side with the larger scale factor fills the layout, and the other overflows
                // it.
                if (width / mOutVideoWidth >= height / mOutVideoHeight) {
                    vcWidth = width;
                    vcHeight = vcWidth / vcWhRate;
                } else {
                    vcHeight = height;
                    vcWidth = vcHeight * vcWhRate;
                }
                int offsetX = (int) ((vcWidth - width) / 2.0f);
                int offsetY = (int) ((vcHeight - height) / 2.0f);
                // In this branch the whole shifted display rectangle is used, not the text
                // rectangle in rectF.
                if (0 < offsetX || 0 < offsetY) {
                    displayRect.set(
                            displayRect.left + offsetX, displayRect.top + offsetY,
                            displayRect.right + offsetX, displayRect.bottom + offsetY);
                    float left = displayRect.left / vcWidth;
                    float top = displayRect.top / vcHeight;
                    float right = displayRect.right / vcWidth;
                    float bottom = displayRect.bottom / vcHeight;
                    showRect.set(left, top, right, bottom);
                } else {
                    // Truncation can leave both offsets at 0 for small overflows; the text
                    // rectangle is then used as is.
                    showRect.set(rectF);
                }
            } else {
                showRect.set(rectF);
            }
        } else {
            showRect.set(rectF);
        }
        if (isText) {
            captionObjectLite.setCaptionAnimation(mTextAnim);
        } else {
            captionObjectLite.setCaptionAnimation(mImageAnim);
        }
        captionObjectLite.setShowRectangle(showRect);
        // The engine angle is the negated, rounded rotation. For example, 30.6 becomes -31.
        captionObjectLite.setAngle(-Math.round(mRotateCaption));
        return captionObjectLite;
    }

    /**
     * 获取底层素材对象列表
     */
    public ArrayList<CaptionLiteObject> getList() {
        // Returns the live list, so callers' changes affect what updateCaption pushes.
        return list;
    }

    /**
     * 获取Id
     */
    private int getId() {
        // Identity hash code, used only to make file names unique.
        return hashCode();
    }

    private void addSub(CaptionLiteObject textImageObj,
                        CaptionLiteObject textObj) {
        // Each call replaces the previous lite objects rather than appending.
        list.clear();
        if (null != textImageObj) {
            list.add(textImageObj);
        }
        if (null != textObj) {
            list.add(textObj);
        }
    }

    /**
     * 将素材移动到草稿箱
     */
    public void moveToDraft(String targetDir) {
        // Each lite object is replaced by the one moveToDraft returns. The old file is deleted
        // only when its path is non-empty and differs from the new one, so a move in place keeps
        // its file.
        CaptionLiteObject newObj;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            CaptionLiteObject captionLiteObject = list.get(i);
            String oldPath = captionLiteObject.getPath();
            newObj = captionLiteObject.moveToDraft(targetDir);
            list.set(i, newObj);
            if (!TextUtils.isEmpty(oldPath) && (null != newObj && !oldPath.equals(newObj.getPath()))) {//只有新的路径和老的路径不一致才删除
                FileUtils.deleteAll(oldPath);
            }
        }
    }

    /**
     * Returns 0 when there is no player or layout, which makes applyParams and setCenter compute
     * pixel values of 0.
     */
    private int getWordLayoutWidth() {
        if (null != mPlayer) {
            View view = mPlayer.getWordLayout();
            if (null != view)
                return view.getWidth();
        }
        return 0;
    }

    private int getWordLayoutHeight() {
        if (null != mPlayer) {
            View view = mPlayer.getWordLayout();
            if (null != view)
                return view.getHeight();
        }
        return 0;
    }

    public void setTimelineRange(float startTime, float endTime) {
        // The engine is updated by default.
        setTimelineRange(startTime, endTime, true);
    }

    /**
     * 修改素材展示时间范围
     */
    public void setTimelineRange(float startTime, float endTime, boolean update) {
        // An unchanged range is a no-op. With update false, the fields and lite objects are
        // updated but the engine is left untouched.
        if (mStartTimeline != startTime || mEndTimeline != endTime) {
            mStartTimeline = startTime;
            mEndTimeline = endTime;
            if (null == list) return;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                list.get(i).setTimelineRange(mStartTimeline, mEndTimeline);
            }
            if (update) {
                // updateCaption checks its own conditions, so a null video or an unapplied caption
                // changes nothing.
                updateCaption(mVirtualVideo);
            }
        }
    }

    public float getTimelineStart() {
        return mStartTimeline;
    }

    public float getTimelineEnd() {
        return mEndTimeline;
    }

    /**
     * 设置文字内容
     */
    public void setText(String text) {
        // Clears spans so the plain string wins in updateText; null becomes an empty string.
        mCharSequence = null;
        mText = null == text ? "" : text;
        if (null != mView)
            mView.setText(mText);
    }

    /**
     * 设置文字内容 支持设置Spannable
     */
    public void setText(CharSequence text) {
        // Keeps spans. The view receives the argument itself, even null, while mText falls back to
        // "".
        mCharSequence = text;
        if (null != text) {
            mText = text.toString();
        } else {
            mText = "";
        }

        if (null != mView) {
            mView.setText(text);
        }
    }

    /**
     * 获取文字内容
     */
    public String getText() {
        return mText;
    }

    /**
     * 设置文字位置
     */
    public void setTextAlignment(int align) {
        // Clamps into 0..2. For example, 5 becomes 2 and -1 becomes 0.
        mTextAlign = Math.max(TEXT_ALIGNMENT_LEFT, Math.min(align, TEXT_ALIGNMENT_RIGHT));
        if (null != mView) {
            mView.setAlignment(getAlignment());
        }
    }

    /**
     * 获取文字位置
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        if (mTextAlign == TEXT_ALIGNMENT_LEFT) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (mTextAlign == TEXT_ALIGNMENT_RIGHT) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return alignment;
    }

    public int getTextAlignment() {
        return mTextAlign;
    }

    /**
     * 设置阴影
     */
    public void setShadow(boolean isShadow) {
        mIsShadow = isShadow;
        if (null != mView) {
            mView.setShadow(mIsShadow);
        }
    }

    /**
     * 是否有阴影
     */
    public boolean getShadow() {
        return mIsShadow;
    }

    /**
     * 设置加粗
     */
    public void setBold(boolean bold) {
        mBold = bold;
        if (null != mView) {
            mView.setBold(mBold);
        }
    }

    /**
     * 是否加粗
     */
    public boolean getBold() {
        return mBold;
    }

    /**
     * 设置倾斜
     */
    public void setItalic(boolean italic) {
        mItalic = italic;
        if (null != mView) {
            mView.setItalic(mItalic);
        }
    }

    /**
     * 是否倾斜
     */
    public boolean getItalic() {
        return mItalic;
    }

    /**
     * 设置文字颜色 默认为白色
     */
    public void setTextColor(int textColor) {
        mTextColor = textColor;
        if (null != mView)
            mView.setTextColor(mTextColor);
    }

    public void setTextColorAlpha(int alpha) {
        mTextColorAlpha = alpha;
        if (null != mView)
            mView.setTextColorAlpha(mTextColorAlpha);
    }

    public void setTextStrokeAlpha(int alpha) {
        mTextStrokeAlpha = alpha;
        if (null != mView)
            mView.setTextStrokeAlpha(mTextStrokeAlpha);
    }

    public void setTextStrokeWidth(float width) {
        mTextStrokeWidth = width;
        if (null != mView)
            mView.setTextStrokeWidth(mTextStrokeWidth);
    }

    /**
     * 获取文字颜色
     */
    public int getTextColor() {
        return mTextColor;
    }

    public int getTextColorAlpha() {
        return mTextColorAlpha;
    }

    public int getTextStrokeAlpha() {
        return mTextStrokeAlpha;
    }

    public float getTextStrokeWidth() {
        return mTextStrokeWidth;
    }

    /**
     * 设置描边颜色
     */
    public void setStrokeColor(int strokeColor) {
        mStrokeColor = strokeColor;
        if (null != mView)
            mView.setStrokeColor(mStrokeColor);
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
        if (null != mView)
            mView.setShadowColor(mShadowColor);
    }

    /**
     * 设置自动换行
     */
    public void setAutoWrap(boolean bAutoWrap) {
        // Stored only; the change takes effect when a view is next built or given frame
        // parameters.
        this.bAutoWrap = bAutoWrap;
    }

    /**
     * 设置背景颜色
     */
    public void setBackground(int bgColor) {
        mBGColor = bgColor;
        if (null != mView)
            mView.setBgColor(mBGColor);
    }

    public int getBackground() {
        return mBGColor;
    }

    /**
     * 设置阴影宽度 最大为20
     */
    public void setShadowWidth(float width) {
        // Capped at 20 with no lower bound. For example, 25 becomes 20.
        mShadowWidth = Math.min(width, 20f);
        if (null != mView)
            mView.setShadowWidth(mShadowWidth);
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    /**
     * 获取默认文字大小
     */
    private float getFontSize() {
        return mFontSize;
    }

    /**
     * 设置字体
     */
    public void setFontByFilePath(String fontFilePath) {
        mFontPath = fontFilePath;
        if (null != mView) {
            mView.setFontPath(fontFilePath);
        }
    }

    /**
     * 更新样式缩放
     */
    public void updateStyleDisf(float scale) {

        // Stored only; the current view sees it on its next setFrameParams call.
        mStyleDisf = scale;
    }
    @Deprecated
    public void setFrameArray(int type, RectF imageSrcRect, RectF textRectRatio, SparseArray<FrameInfo> paths, ArrayList<TimeArray> timeArrays, boolean lashen, RectF ninePitchF, boolean oneShow) throws InvalidArgumentException {
        // Passes the current mStyleDisf as the scale, so mScale is set to that value.
        this.setFrameArray(type, imageSrcRect, textRectRatio, paths, timeArrays, lashen, ninePitchF, oneShow,mStyleDisf);
    }
    /**
     * 更新素材类型 交由VirtualVideo处理和VeEngine<br>
     *
     * @param type          素材类型 0是九宫格 1是左右拉伸 2是上下拉伸
     * @param imageSrcRect  图片显示区域是 图片区域的百分比  0-1之间
     * @param textRectRatio 文字区域的百分比
     * @param paths         图片路径集合或帧序列
     * @param timeArrays    帧序列的时间戳集合 无帧序列该值为null
     * @param lashen        是否拉伸
     * @param ninePitchF    拉伸区域的百分比  0-1之间
     * @param oneShow       是否播放一次 仅仅对帧序列起作用
     */
    public void setFrameArray(int type, RectF imageSrcRect, RectF textRectRatio, SparseArray<FrameInfo> paths, ArrayList<TimeArray> timeArrays, boolean lashen, RectF ninePitchF, boolean oneShow,float scale) throws InvalidArgumentException {
        // Null or empty rectangles, or an empty frame set, are rejected before any field changes.
        if (null == imageSrcRect || null == textRectRatio || null == paths) {
            throw new InvalidArgumentException("setFrameArray 参数不能为null");
        }
        if (imageSrcRect.isEmpty() || textRectRatio.isEmpty() || 0 == paths.size()) {
            throw new InvalidArgumentException("setFrameArray 参数异常");
        }
        if (lashen) {
            if (null == ninePitchF || ninePitchF.isEmpty()) {
                throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
            }
        }
        pid = 0;
        // The scale argument sets both mScale and, through updateStyleDisf, mStyleDisf.
        mScale = scale;
        updateStyleDisf(mScale);
        mShowRectF = new RectF(imageSrcRect);
        this.type = type;
        mTextRectF = new RectF(textRectRatio);
        mNinePitchF = new RectF(ninePitchF);
        if (null == this.frameArray) {
            this.frameArray = new SparseArray<>();
        } else this.frameArray.clear();
        if (null != paths) {
            int size = paths.size();
            for (int i = 0; i < size; i++) {
                this.frameArray.append(i, paths.valueAt(i));
            }
        }
        if (this.frameArray.size() > 0) {
            // The first frame's path becomes the background path given to every view.
            mBgPath = this.frameArray.valueAt(0).path;
        }
        if (null == this.timeArrays) {
            this.timeArrays = new ArrayList<>();
        } else this.timeArrays.clear();
        if (null != timeArrays) {
            int size = timeArrays.size();
            for (int i = 0; i < size; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        this.lashen = lashen;
        this.onlyone = oneShow;
        // saveDisplay runs before applyParams, so a moved caption keeps the center of its current
        // on-screen bounds.
        saveDisplay();
        applyParams();
        if (null != mView) {
            mView.setFrameParams(this.type, mTextRectF, this.frameArray, this.timeArrays,
                    this.lashen, this.onlyone, new PointF(mCenterPointF.x, mCenterPointF.y), mNinePitchF, mShowRect,mStyleDisf,bAutoWrap);
            // The pixel center is recomputed from the refreshed relative center and pushed to the
            // live view.
            mImageCenterPoint = new Point((int) (parentSize.x * mCenterPointF.x),
                    (int) (parentSize.y * mCenterPointF.y));
            mView.setCenter(new Point(mImageCenterPoint));
        }
    }

    /**
     * 更新素材类型 交由VirtualVideo处理和VeEngine<br>
     *
     * @param type          素材类型 0是九宫格 1是左右拉伸 2是上下拉伸
     * @param imageSrcRect  图片显示区域是 图片区域的百分比  0-1之间
     * @param textRectRatio 文字区域的百分比
     * @param path          图片路径
     * @param lashen        是否拉伸
     * @param ninePitchF    拉伸区域的百分比  0-1之间
     * @param oneShow       是否播放一次 仅仅对帧序列起作用
     */
    public void setFrameArray(int type, RectF imageSrcRect, RectF textRectRatio, String path, boolean lashen, RectF ninePitchF, boolean oneShow,float scale) throws InvalidArgumentException {

        // A single image becomes a one-entry frame set at key 0 with no time arrays.
        SparseArray<FrameInfo> paths = new SparseArray<>();
        paths.put(0, new FrameInfo(0, path));
        this.setFrameArray(type, imageSrcRect, textRectRatio, paths, null, lashen, ninePitchF, oneShow,scale);
    }


    public void setShowRectF(RectF rect) {
        // Only mShowRect changes, and only on the next applyParams call.
        mShowRectF = new RectF(rect);
    }

    /**
     * Example: a show rectangle of 0.3, 0.3, 0.6, 0.7 on a 1000x800 layout gives (300, 240, 600,
     * 560). An unmoved caption then centers at (0.45, 0.5).
     */
    private void applyParams() {
        if (null == mPlayer) return;
        int width = getWordLayoutWidth();
        int height = getWordLayoutHeight();
        mShowRect = new Rect(
                (int) (mShowRectF.left * width),
                (int) (mShowRectF.top * height),
                (int) (mShowRectF.right * width),
                (int) (mShowRectF.bottom * height));
        if (isMoved)
            mCenterPointF = new PointF(mDisplayRectF.centerX(), mDisplayRectF.centerY());
        else mCenterPointF = new PointF(mShowRectF.centerX(), mShowRectF.centerY());
    }

    public String getFontFilePath() {
        return mFontPath;
    }

    /**
     * 获取旋转角度
     */
    public float getRotateCaption() {
        return mRotateCaption;
    }

    /**
     * 字幕旋转
     */
    public void rotateCaption(float rotate) {
        mRotateCaption = rotate;
        if (null != mView) {
            mView.setRotate(mRotateCaption);
        }
    }

    /**
     * 设置当前字幕的中心位置 相对位置百分比
     */
    public void setCenter(PointF centerPoint) {
        // The relative center is always stored. The view is moved, and isMoved set, only when the
        // pixel point changes and a view exists.
        if (null != centerPoint) {
            int width = getWordLayoutWidth();
            int height = getWordLayoutHeight();
            int x = (int) (centerPoint.x * width);
            int y = (int) (centerPoint.y * height);
            mCenterPointF.set(centerPoint);
            if (!mImageCenterPoint.equals(x, y)) {
                mImageCenterPoint.set(x, y);
                if (null != mView) {
                    isMoved = true;
                    mView.setCenter(new Point(mImageCenterPoint));
                }
            }
        }
    }

    /**
     * 设置最终位置坐标
     */
    public void updateDisplayRectF(RectF rect) {
        // Null or empty rectangles are ignored. Otherwise the caption is re-centered on the
        // rectangle's center.
        if (null == rect || rect.isEmpty()) return;
        mDisplayRectF.set(rect);
        setCenter(new PointF(rect.centerX(), rect.centerY()));
    }

    /**
     * 该方法为相对位置偏移  相对于父容器的坐标
     */
    public void offSetCenter(float offXPercent, float offYPercent) {
        // Offsets are fractions of parentSize. For example, 0.1 on a width of 1080 moves the view
        // 108 pixels. They apply only while editing, and mCenterPointF is updated at quit.
        if (0.0f == offXPercent && 0.0f == offYPercent) return;
        if (null != mView) {
            isMoved = true;
            mView.offsetCenter((int) (offXPercent * parentSize.x), (int) (parentSize.y * offYPercent));
        }
    }

    /**
     * 更新字幕对象 仅在已应用且未播放时生效
     */
    public void updateCaption(VirtualVideo vv) {
        // vv is stored even when nothing is sent. The engine is updated only for an applied
        // caption with a player that is not playing.
        mVirtualVideo = vv;
        if (applied) {
            if (null != mVirtualVideo) {
                if (null != mPlayer) {
                    if (!mPlayer.isPlaying()) {
                        mVirtualVideo.updateCaption(mPlayer, this);
                    }
                }
            }
        }
    }

    /**
     * Spanned text wins over the plain string so styling reaches the view.
     */
    private void updateText(CaptionDrawView view) {
        if (null != view) {
            if (null != mCharSequence) {
                view.setText(mCharSequence);
            } else {
                view.setText(getText());
            }
        }
    }
    @Override
    public String toString() {
        return "CaptionObject{" +
                ", hash=" + hashCode() +
                ", mStartTimeline=" + mStartTimeline +
                ", mEndTimeline=" + mEndTimeline +
                ", frameArray=" + frameArray +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must mirror the Parcel constructor exactly; the versioned blocks come
        // first, newest version first.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);

        //version 4.
        dest.writeTypedList(mAnimationObjectList);

        //version 3.
        dest.writeByte(bAutoWrap ? (byte) 0x01 : 0);

        // A null list is written as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(mBackupListPointF);

        dest.writeInt(mShadowColor);
        dest.writeFloat(mShadowWidth);
        dest.writeInt(mBGColor);

        //old
        dest.writeFloat(this.mStartTimeline);
        dest.writeFloat(this.mEndTimeline);
        dest.writeParcelable(this.mTextAnim, flags);
        dest.writeParcelable(this.mImageAnim, flags);
        dest.writeInt(this.mCaptionType == null ? -1 : this.mCaptionType.ordinal());
        dest.writeParcelable(this.parentSize, flags);
        dest.writeParcelable(this.mDisplayRectF, flags);
        dest.writeFloat(this.mScale);
        dest.writeParcelable(this.mShowRectF, flags);
        dest.writeParcelable(this.mShowRect, flags);
        dest.writeTypedList(this.list);
        dest.writeString(this.mText);
        dest.writeInt(this.mTextAlign);
        dest.writeByte(this.mIsShadow ? (byte) 0x01 : 0x00);
        dest.writeByte(this.mBold ? (byte) 0x01 : 0x00);
        dest.writeByte(this.mItalic ? (byte) 0x01 : 0x00);
        dest.writeInt(this.mTextColor);
        dest.writeInt(this.mTextColorAlpha);
        dest.writeInt(this.mTextStrokeAlpha);
        dest.writeFloat(this.mTextStrokeWidth);
        dest.writeInt(this.mStrokeColor);
        dest.writeFloat(this.mFontSize);
        dest.writeString(this.mFontPath);
        dest.writeParcelable(this.mTextRectF, flags);
        // The raw cast is needed because writeSparseArray takes an untyped SparseArray.
        dest.writeSparseArray((SparseArray) this.frameArray);
        dest.writeList(this.timeArrays);
        dest.writeInt(this.type);
        dest.writeByte(this.lashen ? (byte) 0x01 : 0x00);
        dest.writeByte(this.onlyone ? (byte) 0x01 : 0x00);
        dest.writeParcelable(this.mCenterPointF, flags);
        dest.writeParcelable(this.mTextRect, flags);
        dest.writeInt(this.mTextHeight);
        dest.writeParcelable(this.mNinePitch, flags);
        dest.writeParcelable(this.mNinePitchF, flags);
        dest.writeString(this.mBgPath);
        dest.writeInt(this.pid);
        dest.writeFloat(this.mScaleCaption);
        dest.writeFloat(this.mRotateCaption);
        dest.writeParcelable(this.mImageCenterPoint, flags);
        dest.writeByte(this.applied ? (byte) 0x01 : 0x00);
        dest.writeByte(this.isMoved ? (byte) 0x01 : 0x00);
        dest.writeFloat(this.mStyleDisf);
    }

    /**
     * 字幕类型
     */
    public enum CaptionType {
        /**
         * 普通字幕
         */
        sub, /**
         * 特殊字幕
         */
        special
    }

    /**
     * 绑定唯一标识  用于在字幕操作时 外部标识
     */
    public void setTag(Object tag) {
        this.mTag = tag;
    }

    /**
     * 获取绑定的唯一标识
     */
    public Object getTag() {
        return mTag;
    }

    /**
     * 绑定内部对象
     */
    public void bindInternalObject(Object internalObject) {
        // recycle reads this binding back and clears it after releasing its images.
        this.mBindInternalObject = internalObject;
    }

    /**
     * 获取内部对象
     */
    public Object getBindInternalObject() {
        return mBindInternalObject;
    }
}
