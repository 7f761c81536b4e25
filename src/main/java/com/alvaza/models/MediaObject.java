/*
 * Describes one editable image or video clip: its trim and timeline range, placement (a show
 * rectangle or four corner points), crop, rotation, flip, blending, alpha, visual filters, timed
 * effects and audio settings. The path constructor probes the file through EnhanceVideoEditor,
 * copies its type, size, rotation and duration, then releases the probe. Setters mostly only store
 * values, but fades, alpha, mix factor, filters and music filter are also pushed at once into any
 * ImageObject bound through the bind methods, and refresh() hands everything to MediaRefresher.
 * Instances serialize to a Parcel in a versioned layout, and copying is a Parcel round trip, so
 * transient fields (tag unless Parcelable, bound objects) are not carried over.
 */
package com.alvaza.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvaza.AlvaZa;
import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.EditableMedia;
import com.alvaza.internal.editor.modal.MediaObject2;
import com.alvaza.internal.editor.modal.VideoObject;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.internal.ExtMediaObject;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.build.ExportChecks;
import com.alvaza.utils.build.MediaObjectBuilder;
import com.alvaza.utils.build.MediaRefresher;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 可编辑的媒体对象
 */
public class MediaObject implements Parcelable, EditableMedia, VisualFilterInterface {
    /**
     * Starting value of mixFactor; setMixFactor documents a 0-100 range but stores whatever it is
     * given.
     */
    public static final int DEFAULT_MIX_FACTOR = 100;// 默认混合因子
    private static final String TAG = "MediaObject";
    /**
     * Written right after VER_TAG; readFromParcel reads each newer block only when the stored
     * version is at least the version that added it, so a new field needs a higher VER, a write at
     * the front of the layout and a matching guarded read.
     */
    private static final int VER = 13;
    /**
     * Marker string written first; if readFromParcel does not find it, the data is taken as the
     * untagged legacy layout.
     */
    private static final String VER_TAG = "181224mediaobj";
    /**
     * Both directions go through the private Parcel constructor, which first runs the no-arg
     * constructor so mInternalObj exists before fields are read.
     */
    public static final Parcelable.Creator<MediaObject> CREATOR = new Parcelable.Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };
    /**
     * Created with this object in every constructor; transient and not parcelled, so each copy
     * gets its own fresh instance.
     */
    private final transient ExtMediaObject mInternalObj;
    private boolean mBlendEnabled;
    /**
     * Default source/destination factors used when blending is switched on; persisted by enum
     * ordinal.
     */
    private BlendFactorType mSrcFactor = BlendFactorType.BLEND_GL_SRC_ALPHA,
            mDstFactor = BlendFactorType.BLEND_GL_ONE_MINUS_SRC_ALPHA;
    private BlendEquationMode mMode = BlendEquationMode.EQUATION_GL_FUNC_ADD;
    /**
     * Optional extended blend settings, parcelled as the byte array from marshall(); stays null
     * unless set.
     */
    private BlendParameters mBlendParameters;
    /**
     * Kept in [0,360) by setShowAngle for angles down to -360.
     */
    private int mShowAngle = 0;//旋转角
    /**
     * Fade lengths in seconds; converted to milliseconds only when pushed to a bound video.
     */
    private float mAudioFadeIn, mAudioFadeOut;
    private boolean isMotionImage;//是否为gif动图
    /**
     * Filled only by setMusicFilterType with the custom type on a video.
     */
    private MusicFilterType.MusicReverbOption[] mEchoParam = null;
    private MusicFilterType.MusicReverbOption[] mReverbParam = null;
    /**
     * Custom pitch, clamped to [0,1] when set; stays at this default until a custom music filter
     * is applied.
     */
    private float mPitch = 0.5f;
    private boolean enableRepeat = false;
    private boolean clearImageDefaultAnimation = false;
    /**
     * Selects the placement mode: true uses mShowRectF, false uses the four corner points; each
     * placement setter switches it.
     */
    private boolean mShowByRectF = true;
    /**
     * Corner points for the non-rectangle mode; they hold the caller's PointF objects themselves,
     * not copies.
     */
    private PointF mLt, mRt, mLb, mRb;
    private MusicFilterType mMusicFilterType = null;
    private AspectRatioFitMode aspectRatioFitMode = AspectRatioFitMode.KEEP_ASPECTRATIO;
    /**
     * mAngle is the user rotation, a multiple of 90 in [0,360); mOriginalAngle is the rotation
     * reported by the source file.
     */
    private int mAngle, mOriginalAngle = 0;
    private FlipType mFlipType = FlipType.FLIP_TYPE_NONE;
    /**
     * An empty rectangle here means no show area was set; getDisAspectRatio then falls back to the
     * crop or the size.
     */
    private RectF mShowRectF = new RectF();
    private RectF mClipRectF = new RectF();
    private int mId = 0;
    private float mIntrinsicDuration;
    /**
     * Caller data; it survives parcelling and cloning only if it implements Parcelable.
     */
    private transient Object mTag = null;
    /**
     * Position on the output timeline in seconds; for images it also drives the display duration.
     */
    private float mTimelineFrom = 0f, mTimelineTo = 0f;
    private MaskObject mMaskObject;
    private boolean mBackgroundVisiable = false;
    /**
     * Must be one of the two ids accepted by setBackgroundFilterType.
     */
    private int mBackgroundFilterType = 65548;
    private float mBackgroundFilterParam = 0.1f;// 默认背景滤镜系数
    /**
     * Output ratio from the last bind call, rounded to 2 decimals; 0 after unbinding or before any
     * bind.
     */
    private float mOutputAspectRatio = 0f;// 0为未知
    /**
     * Created lazily by clearAnimationGroup or addAnimationGroup; may be null before either runs.
     */
    private List<AnimationGroup> mAnimGroupList;
    private boolean mIndependentMixFactor;
    private String mMediaPath;
    private float mTrimStart;
    private float mTrimEnd;
    private boolean hasAudio = false;
    private int mixFactor = DEFAULT_MIX_FACTOR;
    private float mSpeed = 1f;
    /**
     * Raw decoded size before the original rotation is applied; getWidth/getHeight swap them for
     * 90/270 sources.
     */
    private int mWidth;
    private int mHeight;
    private MediaType mMediaType = null;
    private boolean mAudioMute = false;
    /**
     * Timed effects, filled through setEffectInfos; null until the first call.
     */
    private ArrayList<EffectInfo> mEffectInfos = null;
    //扩展
    private float mAlpha = 1f;//默认
    /**
     * Null until a filter change or bind; after applyFilterChangedForInternalObject it holds at
     * least one entry.
     */
    private List<VisualFilterConfig> filterList;
    private boolean mForceSWDecoder = false;
    //动画
    @Deprecated
    private List<AnimationObject> mAnimationObjects;

    //绑定
    private transient ImageObject mBindedImageObject;
    private transient List<ImageObject> mBindedImageList;

    /**
     * Blank object with no media type, path or size; fields are expected to come from a Parcel or
     * applyMediaObjectParams.
     */
    public MediaObject() {
        mInternalObj = new ExtMediaObject(this);
    }

    /**
     * Passes a null context to the probing constructor.
     */
    public MediaObject(String path) throws InvalidArgumentException {
        this(null, path);
    }

    /**
     * 注意：阻塞操作，如果时间多耗时部分请在{@link android.os.AsyncTask#doInBackground(Object[])}中执行
     *
     * @param context 上下文
     * @param path    路径（图片／视频）
     */
    public MediaObject(Context context, String path) throws InvalidArgumentException {
//        提取当前文件信息并进行参数设置（特别是校验）
        final MediaObject2 tmpMediaObject = EnhanceVideoEditor.createMedia(context, path);
        // The probe must be released even when validation throws, hence the try/finally around all
        // reads from it.
        try {
            if (tmpMediaObject == null) {
                throw new InvalidArgumentException(path + " is not image or video");
            }
            // A suffix test only: any path ending in "png" starts with blending on, so transparent
            // regions can blend with layers below.
            if (path.endsWith("png"))
                setBlendEnabled(true);
            mId = tmpMediaObject.getHashCode();
            // Probe duration is in milliseconds; e.g. 5500 becomes 5.5 seconds, and the trim
            // initially spans the whole clip.
            mIntrinsicDuration = tmpMediaObject.getOriginalDuration() / 1000.f;
            mTrimStart = 0;
            mTrimEnd = mIntrinsicDuration;
            if (tmpMediaObject instanceof VideoObject) {
                mMediaType = MediaType.MEDIA_VIDEO_TYPE;
                // Audio presence comes from the probe; a silent video leaves hasAudio false.
                hasAudio = !((VideoObject) tmpMediaObject).isSilent();
            } else if (tmpMediaObject instanceof ImageObject) {
                mMediaType = MediaType.MEDIA_IMAGE_TYPE;
                String mimeType = tmpMediaObject.getMimeType().toLowerCase();
                // Only a GIF mime type marks an animated image; the lowercase conversion lets
                // "IMAGE/GIF" match too.
                isMotionImage = "image/gif".equals(mimeType);
                if (!isMotionImage) {
                    // Still images have no natural length, so they get 3 seconds and a trim of
                    // 0..3.
                    mTrimEnd = mIntrinsicDuration = 3f;//默认3秒
                }
            } else {
                throw new InvalidArgumentException(path + " is not image or video");
            }
            // Rotation and base size are read while the probe is still alive, before the finally
            // block releases it.
            mOriginalAngle = ((ImageObject) tmpMediaObject).getRotation();
            mWidth = ((ImageObject) tmpMediaObject).getBaseWidth();
            mHeight = ((ImageObject) tmpMediaObject).getBaseHeight();

        } finally {
            // Runs after success and after a thrown InvalidArgumentException alike; null probes
            // are skipped since nothing was created.
            if (tmpMediaObject != null) {
                tmpMediaObject.release();
            }
        }
        // Path and internal object are set only once probing succeeded; a failure throws before
        // the object is usable.
        mMediaPath = path;
        mInternalObj = new ExtMediaObject(this);
    }

    private MediaObject(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * 拷贝构造函数（通过Parcel复制）
     */
    public MediaObject(MediaObject mediaObject) {
        // Deep copy by serializing the source and reading it back: the Parcel is rewound to 0
        // before reading and recycled afterwards, and transient state is dropped.
        this();
        Parcel parcel = Parcel.obtain();
        mediaObject.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        readFromParcel(parcel);
        parcel.recycle();
    }

    /**
     * Used to fill type, size, original rotation and duration without probing a file; the trim
     * range is left untouched, so callers set it separately.
     */
    protected final void applyMediaObjectParams(MediaType type, float intrinsicDuration,
                                                int width, int height, int angle) {
        mMediaType = type;
        mWidth = width;
        mHeight = height;
        mOriginalAngle = angle;
        mIntrinsicDuration = intrinsicDuration;
    }

    @Override
    public String toString() {
        return "MediaObject{" +
                "hash='" + hashCode() + '\'' +
                ", mMediaPath='" + mMediaPath + '\'' +
                ", mTrimStart=" + mTrimStart +
                ", mTrimEnd=" + mTrimEnd +
                ", hasAudio=" + hasAudio +
                ", mId=" + mId +
                ", mTimelineFrom=" + mTimelineFrom +
                ", mTimelineTo=" + mTimelineTo +
                '}';
    }

    public float getAudioFadeIn() {
        return mAudioFadeIn;
    }

    public float getAudioFadeOut() {
        return mAudioFadeOut;
    }

    /**
     * 音频淡入
     *
     * @param audioFadeIn 秒
     */
    public void setAudioFadeIn(float audioFadeIn) {
        // Both fades are resent in milliseconds, so changing one reapplies the other; only a
        // single bound video updates live, not a bound list.
        mAudioFadeIn = audioFadeIn;
        //立即生效
        if (mBindedImageObject instanceof VideoObject) {
            ((VideoObject) mBindedImageObject).setAudioFade(MiscUtils.s2ms(mAudioFadeIn), MiscUtils.s2ms(mAudioFadeOut));
            mBindedImageObject.setDirtyTracking(true);
        }
    }

    /**
     * 音频淡出
     *
     * @param audioFadeOut 秒
     */
    public void setAudioFadeOut(float audioFadeOut) {
        mAudioFadeOut = audioFadeOut;
        //立即生效
        if (mBindedImageObject instanceof VideoObject) {
            ((VideoObject) mBindedImageObject).setAudioFade(MiscUtils.s2ms(mAudioFadeIn), MiscUtils.s2ms(mAudioFadeOut));
            mBindedImageObject.setDirtyTracking(true);
        }
    }

    public boolean isMotionImage() {
        return isMotionImage;
    }

    /**
     * 使能视频重复播放
     * 注意：仅能在视频上使用，在图片上无效；需在build之前设置才有效；
     *
     * @param b false表示不重复
     */
    public void enableRepeat(boolean b) {
        // The type check means repeat can only be enabled once the media type is known; images
        // keep false.
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            enableRepeat = b;
        }
    }

    public boolean isEnableRepeat() {
        return enableRepeat;
    }

    /**
     * 获取内部对象
     */
    public ExtMediaObject getInternalObj() {
        return mInternalObj;
    }

    /**
     * 设置显示顶点上的坐标
     *
     * @param lt 左上
     * @param rt 右上
     * @param lb 左下
     * @param rb 右下
     */
    public MediaObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Switches to corner-point placement; a later setShowRectF switches back.
        mLt = lt;
        mRt = rt;
        mLb = lb;
        mRb = rb;
        mShowByRectF = false;
        return this;
    }

    public MediaObject getShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        // Copies stored corners into the caller's points; a corner never set leaves the caller's
        // point unchanged, and each corner that is set needs a non-null target.
        if (mLt != null)
            lt.set(mLt);
        if (mRt != null)
            rt.set(mRt);
        if (mLb != null)
            lb.set(mLb);
        if (mRb != null)
            rb.set(mRb);
        return this;
    }

    public boolean isShowByRectF() {
        return mShowByRectF;
    }

    public float getAlpha() {
        return mAlpha;
    }

    /**
     * 设置透明度
     * 注意：当mAlpha==1f时表示不透明
     *
     * @param alpha alpha
     */
    public MediaObject setAlpha(float alpha) {
        // Clamped first, e.g. 1.5 becomes 1 and -0.2 becomes 0, then blend settings are reapplied
        // to the bound single object or to each bound list item.
        mAlpha = Math.min(1f, Math.max(0f, alpha));
        //立即生效
        if (mBindedImageObject != null) {
            MediaObjectBuilder.applyBlend(this, mBindedImageObject);
            mBindedImageObject.setDirtyTracking(true);
        } else if (mBindedImageList != null) {
            int size = mBindedImageList.size();
            for (int i = 0; i < size; i++) {
                ImageObject item = mBindedImageList.get(i);
                MediaObjectBuilder.applyBlend(this, item);
                item.setDirtyTracking(true);
            }
        }
        return this;
    }

    public boolean isBackgroundVisiable() {
        return mBackgroundVisiable;
    }

    public int getBackgroundFilterType() {
        return mBackgroundFilterType;

    }

    public float getBackgroundFilterParam() {
        return mBackgroundFilterParam;
    }

    /**
     * 设置背景
     *
     * @param backgroundVisiable true表示显示，false表示不显示
     */
    public MediaObject setBackgroundVisiable(boolean backgroundVisiable) {
        this.mBackgroundVisiable = backgroundVisiable;
        return this;
    }

    /**
     * @param filterType {@link IBuilderFilter#FILTER_ID_GAUSSIAN_BLUR /@link IBuilderFilter#FILTER_ID_DARK}
     */
    public MediaObject setBackgroundFilterType(int filterType) {
        return setBackgroundFilterType(filterType, Float.NaN);
    }

    /**
     * @param filterType  {@link IBuilderFilter#FILTER_ID_GAUSSIAN_BLUR /@link IBuilderFilter#FILTER_ID_DARK}
     * @param filterParam 暗 : alpha[0-1] 决定画面暗的程度
     */
    public MediaObject setBackgroundFilterType(int filterType, float filterParam) {
        // Only the two accepted ids change state; anything else is logged and both type and
        // parameter keep their old values.
        if (filterType == 65548
                || filterType == 65547) {
            this.mBackgroundFilterType = filterType;
            // NaN, passed by the one-argument overload, is stored as is; any other value is
            // clamped, e.g. 1.4 becomes 1.
            if (Float.isNaN(filterParam)) {
                this.mBackgroundFilterParam = Float.NaN;
            } else {
                this.mBackgroundFilterParam = Math.min(1f, Math.max(filterParam, 0f));
            }
        } else {
            Log.e(TAG, "setBackgroundFilterType failed,only support FILTER_ID_GAUSSIAN_BLUR / FILTER_ID_DARK");
        }
        return this;
    }

    /**
     * 设置动画
     */
    public MediaObject setAnimationList(List<AnimationObject> list) {
        // Replaces all groups with a single group wrapping the whole list; a null or empty list
        // leaves no groups at all.
        clearAnimationGroup();
        if (list != null && list.size() > 0) {
            mAnimGroupList.add(new AnimationGroup(list));
        }
        return this;
    }

    public MediaObject clearAnimationGroup() {
        // Ensures the list exists, so callers of getAnimGroupList see an empty list rather than
        // null after this.
        if (mAnimGroupList == null) {
            mAnimGroupList = new ArrayList<>();
        } else {
            mAnimGroupList.clear();
        }
        return this;
    }

    public List<AnimationGroup> getAnimGroupList() {
        return mAnimGroupList;
    }

    public MediaObject addAnimationGroup(AnimationGroup group) {
        if (mAnimGroupList == null) {
            mAnimGroupList = new ArrayList<>();
        }
        // Null groups and groups whose isValid() is false are dropped silently.
        if (group != null && group.isValid()) {
            mAnimGroupList.add(group);
        }
        return this;
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        return filterList;
    }

    public float getOutputAspectRatio() {
        return mOutputAspectRatio;
    }

    /**
     * The ratio is rounded to 2 decimals before use, e.g. 1.7777 gives 1.78; filters are then
     * pushed to the new object right away.
     */
    public void bindImageObjectInternal(ImageObject internal, float ratio) {
        mBindedImageObject = internal;
        mOutputAspectRatio = ExportChecks.roundToDecimals(ratio, 2);
        if (mBindedImageObject != null) {
            // Binding a single object discards any bound list, keeping only one binding mode
            // active.
            clearBindList();
        }
        applyFilterChangedForInternalObject();
    }

    private void clearBindList() {
        if (mBindedImageList != null) {
            mBindedImageList.clear();
            mBindedImageList = null;
        }
    }

    public void cleanBindedImageObjectInternal() {
        // Drops all bindings and resets the output ratio to the unknown value 0.
        clearBindList();
        mBindedImageObject = null;
        mOutputAspectRatio = 0f;
    }

    public void addBindedImageObjectInternal(ImageObject object, float ratio) {
        if (object != null) {
            // Adding to the list clears the single binding; each add also overwrites the stored
            // output ratio.
            if (mBindedImageList == null) {
                mBindedImageList = new ArrayList<>();
            }
            mBindedImageList.add(object);
            mOutputAspectRatio = ExportChecks.roundToDecimals(ratio, 2);
            mBindedImageObject = null;
        }
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> list) throws InvalidArgumentException {
        // Replaces the whole filter list; null entries are skipped, and a null or all-null list
        // ends up as the default entry added during apply.
        initFilterList();
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                VisualFilterConfig item = list.get(i);
                if (item != null)
                    filterList.add(item);
            }
        }
        applyFilterChangedForInternalObject();
    }

    @Override
    public void changeFilter(int id, float... param) throws InvalidArgumentException {
        initFilterList();
        // Also a full replacement: any earlier filters are cleared before this one is added.
        filterList.add(new VisualFilterConfig(id, param));
        applyFilterChangedForInternalObject();
    }

    /**
     * Clears in place when the list exists, so references returned earlier by getFilterList see
     * the change.
     */
    private void initFilterList() {
        if (filterList == null) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        initFilterList();
        if (config != null)
            filterList.add(config);
        applyFilterChangedForInternalObject();
    }

    private void applyFilterChangedForInternalObject() {
        // An empty or missing list is replaced by a single filter of id 0, so bound objects always
        // get at least one effect call.
        if (filterList == null || filterList.size() == 0) {
            filterList = new ArrayList<>();
            filterList.add(new VisualFilterConfig(0));
        }
        final ImageObject imageObj = mBindedImageObject;
        // The single bound object is handled by ExportChecks; only list bindings are updated
        // inline below.
        ExportChecks.applyFilters(imageObj, this, mOutputAspectRatio);
        List<ImageObject> list = mBindedImageList;
        if (list != null) {
            for (ImageObject obj : list) {
                if (obj != null) {
                    // The third setEffect argument is true only for the first effect set on each
                    // object, whether that is a filter or a timed effect.
                    boolean isFirst = true;
                    for (int j = 0; j < filterList.size(); j++) {
                        VisualFilterConfig visualFilter = filterList.get(j);
                        obj.setEffect(
                                visualFilter.getId(),
                                visualFilter.build(),
                                isFirst);
                        isFirst = false;
                    }

//                        后添加特效
                    if (mEffectInfos != null) {
                        int listSize = mEffectInfos.size();
                        for (int i = 0; i < listSize; i++) {
                            EffectInfo info = mEffectInfos.get(i);
                            // Effect infos with filter id -1 are skipped entirely.
                            if (info.getFilterId() == -1)
                                continue;
                            // A range is attached only when start < end and end > 0, converted
                            // from seconds to milliseconds, e.g. 1.5..4 becomes 1500..4000;
                            // otherwise default params are used.
                            if (info.getStartTime() < info.getEndTime() && info.getEndTime() > 0) {
                                obj.setEffect(info.getFilterId(),
                                        new VisualM.EffectParams().setFrames(MiscUtils.s2ms(info.getStartTime()),
                                                MiscUtils.s2ms(info.getEndTime())),
                                        isFirst);
                                isFirst = false;
                            } else {
                                obj.setEffect(info.getFilterId(),
                                        new VisualM.EffectParams(),
                                        isFirst);
                                isFirst = false;
                            }
                        }
                    }
                    // Called once per object after all of its filters and effects have been set.
                    obj.finishUpdate();
                }
            }
        }
    }

    public int getId() {
        return mId;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public float getDuration() {
        // Trimmed length divided by speed: trim 2..8 at speed 2 gives 3 seconds; a zero or NaN
        // trim length falls back to the intrinsic duration.
        float trimD = (mTrimEnd - mTrimStart);
        if (Float.isNaN(trimD) || trimD == 0) {
            trimD = getIntrinsicDuration();
        }
        return trimD / mSpeed;
    }

    /**
     * 设置显示时长（只针对图片）
     *
     * @param duration 秒
     */
    public MediaObject setIntrinsicDuration(float duration) {
        // Ignored for videos and GIFs; for still images it also resets the trim to 0..duration.
        if (mMediaType == MediaType.MEDIA_IMAGE_TYPE && !isMotionImage()) {
            mIntrinsicDuration = duration;
            mTrimStart = 0;
            mTrimEnd = mIntrinsicDuration;
        }
        return this;
    }

    public float getIntrinsicDuration() {
        return mIntrinsicDuration;
    }

    public RectF getShowRectF() {
        // Returns a copy, so editing the result does not move the media.
        return new RectF(mShowRectF);
    }

    public MediaObject setShowRectF(RectF rectF) {
        // Null and empty rectangles both become all zeros, which later code treats as no show
        // area.
        if (rectF == null || rectF.isEmpty()) {
            mShowRectF.set(0f, 0f, 0f, 0f);
        } else {
            mShowRectF.set(rectF);
        }
        mShowByRectF = true;
        return this;
    }

    public MediaObject setClipRectF(RectF rectF) {
        // Stores a copy of the argument, so later edits by the caller do not change the crop.
        mClipRectF = new RectF(rectF);
        return this;
    }

    public MediaObject setClipRect(Rect rect) {
        mClipRectF = new RectF(rect);
        return this;
    }

    /**
     * Returns the stored rectangle itself; changes to it change this object's crop.
     */
    public RectF getClipRectF() {
        return mClipRectF;
    }

    public Rect getClipRect() {
        Rect rect = new Rect();
        // Converts to integer pixels by rounding each edge.
        mClipRectF.round(rect);
        return rect;
    }

    public int getAngle() {
        return mAngle;
    }

    /**
     * 媒体原始角度
     *
     * @return 单位：度
     */
    public int getOriginalAngle() {
        return mOriginalAngle;
    }

    public int getAngleInternal() {
        // Not normalized: user 270 plus original 90 returns 360.
        return mAngle + mOriginalAngle;
    }

    /**
     * 设置角度(范围[0,360])
     *
     * @param angle 单位：度
     */
    public MediaObject setAngle(int angle) {
        // Non-multiples of 90 are ignored silently; -90 becomes 270 and 450 becomes 90.
        if (angle % 90 == 0)
            this.mAngle = (angle + 360) % 360;
        return this;
    }

    public int getShowAngle() {
        return mShowAngle;
    }

    /**
     * 设置显示角度
     *
     * @param angle 角度
     * @return this
     */
    public MediaObject setShowAngle(int angle) {
        // Any angle is kept, shifted into [0,360), e.g. -30 becomes 330.
        this.mShowAngle = (angle + 360) % 360;
        return this;
    }

    public FlipType getFlipType() {
        return mFlipType;
    }

    /**
     * 翻转类型
     *
     * @param flipType 翻转后画面和原图比较
     */
    public MediaObject setFlipType(FlipType flipType) {
        this.mFlipType = flipType;
        return this;
    }

    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 长宽比调整模式
     * <p>
     * 注意：请在build之前调用有效
     *
     * @see AspectRatioFitMode
     */
    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    public int getMixFactor() {
        return mixFactor;
    }

    public MediaObject setAudioMute(boolean audioMute) {
        mAudioMute = audioMute;
        return this;
    }

    public boolean isAudioMute() {
        return mAudioMute;
    }

    public int getWidth() {
        // Swaps dimensions for 90/270 source rotation: a 1920x1080 file rotated 90 reports width
        // 1080 and height 1920.
        return mOriginalAngle % 180 == 0 ? mWidth : mHeight;
    }

    public int getHeight() {
        return mOriginalAngle % 180 == 0 ? mHeight : mWidth;
    }

    /**
     * 源始宽度｜高度（未按原始角度交换）
     */
    public int getWidthInternal() {
        return mWidth;
    }

    public int getHeightInternal() {
        return mHeight;
    }

    /**
     * 设置混合因子
     *
     * @param mixFactor 0-100
     */
    public MediaObject setMixFactor(int mixFactor) {
        // Stored without clamping; only bound objects that are VideoObject instances, single or in
        // the list, get the new factor.
        this.mixFactor = mixFactor;


        //立即生效
        if (mBindedImageObject instanceof VideoObject) {

            ((VideoObject) mBindedImageObject).setFactor(mixFactor);
        }
        if (mBindedImageList != null && mBindedImageList.size() > 0) {
            for (ImageObject image : mBindedImageList) {
                if (image instanceof VideoObject) {
                    ((VideoObject) image).setFactor(mixFactor);
                }
            }
        }
        return this;
    }

    /**
     * 获取媒体文件路径
     *
     * @return 媒体文件路径
     */
    public String getMediaPath() {
        return mMediaPath;
    }

    public float getTrimStart() {
        return mTrimStart;
    }

    public float getTrimEnd() {
        return mTrimEnd;
    }

    public MediaObject setTimeRange(float trimStart, float trimEnd) {
        // Both ends are capped at the intrinsic duration only: with intrinsic 10, (4, 12) gives a
        // trim of 4..10.
        mTrimStart = Math.min(getIntrinsicDuration(), trimStart);
        mTrimEnd = Math.min(getIntrinsicDuration(), trimEnd);
        return this;
    }

    public MediaObject setTimelineRange(float timelineFrom, float timelineTo) {
        // Stores the timeline span, then fits the media to it depending on type.
        mTimelineFrom = timelineFrom;
        mTimelineTo = timelineTo;
        float duration = mTimelineTo - mTimelineFrom;
        if (mMediaType == MediaType.MEDIA_IMAGE_TYPE) {
            // For still images the timeline length becomes the display duration and resets the
            // trim; GIFs and non-positive spans keep theirs.
            if (!isMotionImage() && duration > 0)
                setIntrinsicDuration(duration);
        } else if (mMediaType == MediaType.MEDIA_VIDEO_TYPE) {
            // For videos only the trim end moves: intrinsic 10, trim start 4 and span 7 give
            // min(10, 11) = 10.
            if (duration > 0)
                mTrimEnd = Math.min(getIntrinsicDuration(), mTrimStart + duration);
        }
        return this;
    }

    public float getTimelineFrom() {
        return mTimelineFrom;
    }

    public float getTimelineTo() {
        return mTimelineTo;
    }

    /**
     * 获取线上长度（保留3位小数）
     */
    public float getLineDuration() {
        float duration = mTimelineTo - mTimelineFrom;
        // BigDecimal(float) keeps the exact binary value, which HALF_UP then rounds to 3 places,
        // e.g. 2.33333 becomes 2.333.
        BigDecimal b = new BigDecimal(duration);
        duration = b.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
        return duration;
    }

    public float getSpeed() {
        return mSpeed;
    }

    /**
     * 设置视频播放速度
     *
     * @param speed 播放速度
     */
    public MediaObject setSpeed(float speed) {
        this.mSpeed = speed;
        return this;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public MediaObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    public MediaObject setMaskObject(MaskObject maskObject) {
        mMaskObject = maskObject;
        return this;
    }

    public MaskObject getMaskObject() {
        return mMaskObject;
    }

    /**
     * 启用混合
     * <p>
     * 提供基本的混合操作，若需更灵活配置参见setBlendParameters
     *
     * @param blendEnabled false不启用；true启用
     */
    public void setBlendEnabled(boolean blendEnabled) {
        mBlendEnabled = blendEnabled;
    }

    public boolean isBlendEnabled() {
        return mBlendEnabled;
    }

    /**
     * 设置混合参数
     *
     * @param src 源
     * @param dst 目标
     * @return 成功
     */
    public boolean setBlendParameters(BlendFactorType src, BlendFactorType dst) {
        return setBlendParameters(src, dst, BlendEquationMode.EQUATION_GL_FUNC_ADD);
    }

    /**
     * 设置混合参数（为null的参数保持不变）
     *
     * @param src  源
     * @param dst  目标
     * @param mode 混合模式
     * @return 成功
     */
    public boolean setBlendParameters(BlendFactorType src, BlendFactorType dst, BlendEquationMode mode) {
        // Null arguments keep their current values, so a single factor can be changed alone.
        if (src != null) {
            mSrcFactor = src;
        }
        if (dst != null) {
            mDstFactor = dst;
        }
        if (mode != null) {
            mMode = mode;
        }
        // Reports true in every case; nothing is validated.
        return true;
    }

    public MediaObject setBlendParameters(BlendParameters parameters) {
        mBlendParameters = parameters;
        return this;
    }

    public BlendParameters getBlendParameters() {
        return mBlendParameters;
    }

    public BlendFactorType getBlendSrcFactor() {
        return mSrcFactor;
    }

    public BlendFactorType getBlendDstFactor() {
        return mDstFactor;
    }

    public BlendEquationMode getBlendMode() {
        return mMode;
    }

    public void setTag(Object target) {
        mTag = target;
    }

    public Object getTag() {
        return mTag;
    }

    /**
     * 如果全局使能了VECore.isForceSWDecoder()，则mForceSWDecoder这里失效
     * 是否使用软(CPU)解码
     *
     * @return false表示采用动态解码，true表示强制使用软件解码
     */
    public boolean isForceSWDecoder() {
        // The global AlvaZa switch wins over this object's own setting.
        if (AlvaZa.isForceSWDecoder()) {
            return true;
        }
        return mForceSWDecoder;
    }

    /**
     * 设置是否强制使用软件解码
     *
     * @param forceSWDecoder true表示强制使用软件解码
     * @return this
     */
    public MediaObject setForceSWDecoder(boolean forceSWDecoder) {
        mForceSWDecoder = forceSWDecoder;
        return this;
    }

    /**
     * Delegates to MediaObject2.fitRect, which writes the result into the caller's rect.
     */
    public static void getClipSrcRect(int w, int h, float ratio, Rect rect) {
        MediaObject2.fitRect(w, h, ratio, rect);
    }

    /**
     * 获取绘制尺寸比例
     *
     * @param outputRatio 无法从显示区域、裁剪区域或尺寸得出时使用的比例
     * @return 保留2位小数的比例
     */
    @Override
    public float getDisAspectRatio(float outputRatio) {
        float r = outputRatio;
        // A show rectangle counts only if it is non-empty and not exactly 1x1; then the crop is
        // tried, then the rotated size. With original angle 0, 1920x1080 at angle 90 gives
        // 1080/1920 = 0.5625 before rounding.
        if (!mShowRectF.isEmpty() &&
                (mShowRectF.width() != mShowRectF.height() || mShowRectF.width() != 1.0f)) {
            r = mShowRectF.width() / mShowRectF.height();
        } else if (!mClipRectF.isEmpty()) {
            r = mClipRectF.width() / mClipRectF.height();
        } else if (getWidth() != 0 && getHeight() != 0) {
            // 只有没有过裁剪的和缩放才有效
            if (getAngle() % 180 != 0) {
                r = getHeight() / (float) getWidth();
            } else {
                r = getWidth() / (float) getHeight();
            }
        }
        return ExportChecks.roundToDecimals(r, 2);
    }

    /**
     * True ： 需要独立的matte factor控制混合
     * False ： 复用ImageObject
     */
    public boolean isIndependentMixFactor() {
        return mIndependentMixFactor;
    }

    /**
     * 如果需要独立的matte factor控制混合，需要设置为true；
     * 如果要将其它media设置成一个mask，需要为false；
     *
     * @param independentMixFactor 是否独立控制混合
     * @return this
     */
    public MediaObject setIndependentMixFactor(boolean independentMixFactor) {
        mIndependentMixFactor = independentMixFactor;
        return this;
    }

    @Override
    public MediaObject clone() {
        // Goes through the Parcel copy constructor, so the clone has no bindings and keeps the tag
        // only if it is Parcelable.
        return new MediaObject(this);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout order: tag, version, the newest fields first down to the ver-1 block, then the
        // legacy ver-0 block; readFromParcel must read in exactly this order.
        dest.writeString(VER_TAG);
        dest.writeInt(VER);
        //ver-13
        dest.writeByte((byte) (mIndependentMixFactor ? 1 : 0));
        dest.writeByte((byte) (mForceSWDecoder ? 1 : 0));
        //ver-11
        dest.writeInt(mBlendEnabled ? 1 : 0);
        dest.writeInt(mSrcFactor.ordinal());
        dest.writeInt(mDstFactor.ordinal());
        dest.writeInt(mMode.ordinal());
        //ver-10
        final byte[] byteArray = mBlendParameters != null ? mBlendParameters.marshall() : null;
        dest.writeByteArray(byteArray);
        //ver-9
        dest.writeInt(mShowAngle);
        //ver-8
        dest.writeFloat(mAudioFadeIn);
        dest.writeFloat(mAudioFadeOut);
        //ver-7
        dest.writeByte((byte) (isMotionImage ? 1 : 0));
        //ver-6
        dest.writeParcelableArray(mEchoParam, flags);
        dest.writeParcelableArray(mReverbParam, flags);
        //ver-5
        dest.writeFloat(mPitch);
        //ver-4
        dest.writeByte((byte) (enableRepeat ? 1 : 0));
        //ver-3
        dest.writeByte((byte) (clearImageDefaultAnimation ? 1 : 0));
        //ver-2
        dest.writeInt(mMusicFilterType == null ? -1 : mMusicFilterType.ordinal());
        //ver-1
        dest.writeTypedList(mEffectInfos);
        //ver-0
        dest.writeString(mMediaPath);
        dest.writeFloat(mTrimStart);
        dest.writeFloat(mTrimEnd);

        dest.writeByte((byte) (hasAudio ? 1 : 0));
        dest.writeInt(mixFactor);
        dest.writeFloat(mSpeed);
        // Enums are stored by ordinal with -1 for null, so reordering enum constants changes how
        // stored data decodes.
        dest.writeInt(aspectRatioFitMode == null ? -1 : aspectRatioFitMode.ordinal());
        dest.writeInt(mAngle);
        dest.writeInt(mOriginalAngle);
        dest.writeInt(mFlipType == null ? -1 : mFlipType.ordinal());
        dest.writeParcelable(mShowRectF, flags);
        dest.writeParcelable(mClipRectF, flags);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mMediaType != null ? mMediaType.ordinal() : -1);
        dest.writeByte((byte) (mAudioMute ? 1 : 0));
        dest.writeInt(mId);
        dest.writeFloat(mIntrinsicDuration);
        dest.writeFloat(mTimelineFrom);
        dest.writeFloat(mTimelineTo);
        dest.writeFloat(mAlpha);
        // Written with writeList since version 12; readFromParcel uses a typed-list read for older
        // data.
        dest.writeList(getFilterList());
        dest.writeTypedList(mAnimationObjects);
        // A non-Parcelable tag is written as null, so it is lost on copy or parcelling.
        if (mTag instanceof Parcelable) {
            dest.writeParcelable((Parcelable) mTag, flags);
        } else {
            dest.writeParcelable(null, flags);
        }
        dest.writeParcelable(mMaskObject, flags);
        dest.writeParcelable(mLt, flags);
        dest.writeParcelable(mRt, flags);
        dest.writeParcelable(mLb, flags);
        dest.writeParcelable(mRb, flags);
        dest.writeByte((byte) (mShowByRectF ? 1 : 0));
        dest.writeByte((byte) (mBackgroundVisiable ? 1 : 0));
        dest.writeInt(mBackgroundFilterType);
        dest.writeFloat(mBackgroundFilterParam);

        dest.writeTypedList(mAnimGroupList);

    }

    protected void readFromParcel(Parcel in) {
        int ver = 0;
        // Remembered so that data without the version tag can be reread from the start.
        int start = in.dataPosition();
        String verTag = in.readString();
        if (VER_TAG.equals(verTag)) {
            ver = in.readInt();
            //ver-13
            if (ver >= 13) {
                mIndependentMixFactor = in.readByte() == 1;
                mForceSWDecoder = in.readByte() == 1;
            }
            //ver-11
            if (ver >= 11) {
                mBlendEnabled = in.readInt() == 1;
                // Ordinals index values() directly, matching the ordinal() writes.
                mSrcFactor = BlendFactorType.values()[in.readInt()];
                mDstFactor = BlendFactorType.values()[in.readInt()];
                mMode = BlendEquationMode.values()[in.readInt()];
            }
            //ver-10
            if (ver >= 10) {
                final byte[] bytes = in.createByteArray();
                if (bytes != null) {
                    mBlendParameters = BlendParameters.unmarshall(bytes, 0, bytes.length);
                }
            }
            //ver-9
            if (ver >= 9) {
                mShowAngle = in.readInt();
            }
            //ver-8
            if (ver >= 8) {
                mAudioFadeIn = in.readFloat();
                mAudioFadeOut = in.readFloat();
            }
            //ver-7
            if (ver >= 7) {
                isMotionImage = in.readByte() == 1;
            }
            //ver-6
            if (ver >= 6) {
                // readParcelableArray返回Parcelable[]，需复制为具体类型的数组
                Parcelable[] echos = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (echos != null) {
                    mEchoParam = Arrays.copyOf(echos, echos.length, MusicFilterType.MusicReverbOption[].class);
                }
                Parcelable[] reverbs = in.readParcelableArray(MusicFilterType.MusicReverbOption.class.getClassLoader());
                if (reverbs != null) {
                    mReverbParam = Arrays.copyOf(reverbs, reverbs.length, MusicFilterType.MusicReverbOption[].class);
                }
            }
            //ver-5
            if (ver >= 5) {
                mPitch = in.readFloat();
            }
            //ver-4
            if (ver >= 4) {
                enableRepeat = in.readByte() == 1;
            }
            //ver-3
            if (ver >= 3) {
                clearImageDefaultAnimation = in.readByte() == 1;
            }
            //ver-2
            if (ver >= 2) {
                int musicFilterType = in.readInt();
                mMusicFilterType = musicFilterType == -1 ? null : MusicFilterType.values()[musicFilterType];
            }
            //ver-1
            ArrayList<EffectInfo> effectInfo = in.createTypedArrayList(EffectInfo.CREATOR);
            if (effectInfo != null) {
                // Applied through setEffectInfos so the internal object is updated too; the
                // temporary list is cleared afterwards.
                setEffectInfos(effectInfo);
                effectInfo.clear();
            }
        } else {
            //not ver
            mEffectInfos = null;
            // No tag means the string just read was really the media path; rewinding lets the
            // ver-0 block read it again.
            in.setDataPosition(start);
        }
        //ver-0
        mMediaPath = in.readString();
        mTrimStart = in.readFloat();
        mTrimEnd = in.readFloat();

        hasAudio = in.readByte() != 0;
        mixFactor = in.readInt();
        mSpeed = in.readFloat();
        int fitMode = in.readInt();
        // Goes through the setter rather than the field; a stored -1 gives a null fit mode.
        setAspectRatioFitMode(fitMode == -1 ? null : AspectRatioFitMode.values()[fitMode]);
        mAngle = in.readInt();
        mOriginalAngle = in.readInt();
        int fType = in.readInt();
        mFlipType = fType == -1 ? null : FlipType.values()[fType];
        mShowRectF = in.readParcelable(RectF.class.getClassLoader());
        mClipRectF = in.readParcelable(RectF.class.getClassLoader());
        mWidth = in.readInt();
        mHeight = in.readInt();
        int mediaInt = in.readInt();
        mMediaType = mediaInt != -1 ? MediaType.values()[mediaInt] : null;
        mAudioMute = in.readByte() != 0;
        mId = in.readInt();
        mIntrinsicDuration = in.readFloat();
        mTimelineFrom = in.readFloat();
        mTimelineTo = in.readFloat();
        mAlpha = in.readFloat();
        //filter
        if (ver >= 12) {
            filterList = new ArrayList<>();
            in.readList(filterList, VisualFilterConfig.class.getClassLoader());
        } else {
            filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        }

        mAnimationObjects = in.createTypedArrayList(AnimationObject.CREATOR);
        // Read with this class's loader, matching the write of a Parcelable tag or null.
        mTag = in.readParcelable(getClass().getClassLoader());
        mMaskObject = in.readParcelable(MaskObject.class.getClassLoader());
        mLt = in.readParcelable(PointF.class.getClassLoader());
        mRt = in.readParcelable(PointF.class.getClassLoader());
        mLb = in.readParcelable(PointF.class.getClassLoader());
        mRb = in.readParcelable(PointF.class.getClassLoader());
        mShowByRectF = in.readByte() != 0;
        mBackgroundVisiable = in.readByte() != 0;
        mBackgroundFilterType = in.readInt();
        mBackgroundFilterParam = in.readFloat();
        // Last field in the layout; anything added later must not be placed after it without a
        // version guard.
        mAnimGroupList = in.createTypedArrayList(AnimationGroup.CREATOR);
    }

    /**
     * 将该文件拷贝到草稿文件夹内，如果本来就在草稿文件内不需要复制
     *
     * @param filePath 草稿文件夹路径
     * @return 拷贝之后的MediaObject对象;若返回为null表示filePath不存在
     */
    public MediaObject moveToDraft(String filePath) {
        MediaObject target = null;
        // Returns null when the draft folder does not exist; otherwise returns a clone, never this
        // object.
        if (FileUtils.isExist(filePath)) {
            // Substring test on the path: media already under the draft folder is cloned without
            // copying.
            if (!this.mMediaPath.contains(filePath)) {
                File src = new File(this.mMediaPath);
                //拷贝至草稿箱
                File dest = new File(filePath, src.getName());
                // Copied under the same file name into the draft folder, replacing the path only
                // on the clone.
                FileUtils.syncCopyFile(src, dest, null);
                target = clone();
                target.mMediaPath = dest.getAbsolutePath();
            } else {
                target = clone();
            }
        }
        return target;
    }

    public MusicFilterType.MusicReverbOption[] getEchoParam() {
        return mEchoParam;
    }

    public MusicFilterType.MusicReverbOption[] getReverbParam() {
        return mReverbParam;
    }

    public MusicFilterType getMusicFilterType() {
        return mMusicFilterType;
    }

    public float getPitch() {
        return mPitch;
    }

    /**
     * 设置音频播放效果（仅对视频音频生效
     *
     * @param type {@link MusicFilterType}
     */
    public void setMusicFilterType(MusicFilterType type) {
        // Passes pitch 0, which becomes the stored pitch if the type is custom.
        setMusicFilterType(type, 0.0f);
    }

    /**
     * 设置音频播放效果（仅对视频音频生效
     *
     * @param filterType {@link MusicFilterType}
     * @param pitch      音调：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     */
    public void setMusicFilterType(MusicFilterType filterType, float pitch) {
        setMusicFilterType(filterType, pitch, null, null);
    }

    /**
     * 设置音频播放效果（仅对视频音频生效
     *
     * @param filterType  {@link MusicFilterType}
     * @param pitch       音调：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     * @param echoOption  回声：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     * @param reverbOption 混响：MusicFilterType.MUSIC_FILTER_CUSTOM时有效
     */
    public void setMusicFilterType(MusicFilterType filterType, float pitch, MusicFilterType.MusicReverbOption[] echoOption, MusicFilterType.MusicReverbOption[] reverbOption) {
        //仅对视频有效
        if (getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            // Everything here is ignored for non-video media.
            mMusicFilterType = filterType;
            boolean custom = mMusicFilterType == MusicFilterType.MUSIC_FILTER_CUSTOM;
            //当custom,参数有效
            if (custom) {
                // Pitch, echo and reverb change only for the custom type; other types keep earlier
                // custom values.
                mPitch = Math.min(1f, Math.max(0f, pitch));
                mEchoParam = echoOption;
                mReverbParam = reverbOption;
            }
            //应用于影片
            if (mBindedImageObject != null) {
                // A null type is sent as the normal type's ordinal; custom parameters go along
                // only for the custom type, and a bound list gets no live update.
                final int filterID = mMusicFilterType == null ? MusicFilterType.MUSIC_FILTER_NORMAL.ordinal()
                        : mMusicFilterType.ordinal();
                ((VideoObject) mBindedImageObject).setAudioIndex(filterID, custom ?
                        MediaObjectBuilder.buildCustomFilter(mPitch, mEchoParam, mReverbParam) : null);
            }
        }
    }

    /**
     * 获取特效列表,仅支持普通split
     *
     * @return 特效列表
     */
    public ArrayList<EffectInfo> getEffectInfos() {
        // Returns a new list each call, so adding or removing entries does not affect the stored
        // effects.
        ArrayList<EffectInfo> list = new ArrayList<EffectInfo>();
        if (mEffectInfos != null)
            list.addAll(mEffectInfos);
        return list;
    }

    /**
     * 设置特效效果（先要加入时间线才可设置相关特效）,仅支持普通split
     *
     * @param effectInfos 特效列表 {@link EffectFilterType}
     */
    public void setEffectInfos(ArrayList<EffectInfo> effectInfos) {
        // Resets the stored list before the internal object fills it from the given list, using
        // the current single binding.
        if (mEffectInfos == null)
            mEffectInfos = new ArrayList<EffectInfo>();
        else
            mEffectInfos.clear();
        mInternalObj.setEffects(effectInfos, mEffectInfos, mBindedImageObject);
    }

    public boolean isClearImageDefaultAnimation() {
        return clearImageDefaultAnimation;
    }

    public void setClearImageDefaultAnimation(boolean clearImageDefaultAnimation) {
        this.clearImageDefaultAnimation = clearImageDefaultAnimation;
    }

    public RectF getCoreShowRectF() {
        // Scene rectangle as computed by the internal object, separate from the stored show
        // rectangle.
        return mInternalObj.getSceneRectF();
    }

    /**
     * 同步到内核
     */
    public void refresh() {
        // Pushes the current settings to whichever binding is active, single object or list.
        MediaRefresher.refreshMedia(this, mBindedImageObject, mBindedImageList);
    }

    /**
     * 基本的混合参数配置
     *
     * @see #setBlendParameters(BlendFactorType, BlendFactorType, BlendEquationMode)
     */
    public enum BlendEquationMode {
        /**
         * Only one equation exists, so it is also the default used by the two-factor overload.
         */
        EQUATION_GL_FUNC_ADD,;
    }

    /**
     * 基本的混合参数配置
     *
     * @see #setBlendParameters(BlendFactorType, BlendFactorType, BlendEquationMode)
     */
    public enum BlendFactorType {
        /**
         * Persisted by ordinal in the Parcel layout, so constants must keep their order.
         */
        BLEND_GL_ZERO,
        BLEND_GL_ONE,
        BLEND_GL_SRC_ALPHA,
        BLEND_GL_ONE_MINUS_SRC_ALPHA,
    }

}
