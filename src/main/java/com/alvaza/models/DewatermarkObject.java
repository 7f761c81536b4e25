/*
 * Describes one region to hide and how: the type is fixed at construction, while region, time
 * range and value are kept as fields. createEffect turns a watermark-type object into an
 * AnimationEffects, bindInternalObject holds whatever internal object is paired with this
 * description, and recycle drops that binding and releases a bound ExtMosaic. The binding is not
 * carried into clone.
 */
package com.alvaza.models;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.ExtMosaic;

/**
 * 去水印
 * A region (the show rect of the lite object, 0..1) that is covered by mosaic or blur, or by a
 * watermark-removal effect, during a time range in seconds.
 */
public class DewatermarkObject implements Cloneable {

    /**
     * 去水印方式
     */
    public enum Type {
        /**
         * 马赛克
         */
        mosaic,
        /**
         * 高斯模糊
         */
        blur,
        /**
         * 去水印
         */
        watermark
    }

    private final Type mType;
    private CaptionLiteObject mLiteObject;
    private float mTimelineStart;
    private float mTimelineEnd;
    /**
     * Starts at 0.5; this class has no setter for it.
     */
    private float mValue = 0.5f;
    /**
     * transient keeps the binding out of Java serialization.
     */
    private transient Object mBindInternalObject;

    /**
     * @param type       方式
     * @param liteObject 区域
     */
    public DewatermarkObject(Type type, CaptionLiteObject liteObject) {
        mType = type;
        mLiteObject = liteObject;
    }

    public Type getType() {
        return mType;
    }

    public CaptionLiteObject getLiteObject() {
        return mLiteObject;
    }

    public float getTimelineStart() {
        return mTimelineStart;
    }

    public float getTimelineEnd() {
        return mTimelineEnd;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * The effect of a {@link Type#watermark} object over its region and time range; null for the
     * other types.
     *
     * @hide
     */
    public AnimationEffects createEffect() {
        if (mType != Type.watermark) {
            return null;
        }
        // Falls back to the full frame 0..1 when there is no lite object or show rect.
        RectF region = mLiteObject != null && mLiteObject.getShowRectF() != null
                ? mLiteObject.getShowRectF() : new RectF(0, 0, 1, 1);
        // Seconds become whole ms by truncation, e.g. 2.5 s gives 2500 and 0.0015 s gives 1; the
        // same region is passed for both rects.
        return new AnimationEffects(0, VisualM.AnimationType.STATIC,
                (int) (mTimelineStart * 1000), (int) (mTimelineEnd * 1000), region, region);
    }

    /**
     * @hide
     */
    public void bindInternalObject(Object obj) {
        mBindInternalObject = obj;
    }

    /**
     * @hide
     */
    public Object getBindInternalObject() {
        return mBindInternalObject;
    }

    /**
     * Drops the binding and releases a bound mosaic. A bound effect is not released here: the
     * video releases its watermark effects itself.
     */
    public void recycle() {
        Object obj = mBindInternalObject;
        // Cleared before release, so the object is already unbound if release throws.
        mBindInternalObject = null;
        if (obj instanceof ExtMosaic) {
            ((ExtMosaic) obj).release();
        }
    }

    /**
     * A copy with its own lite object and no binding.
     */
    @Override
    public DewatermarkObject clone() {
        DewatermarkObject clone = new DewatermarkObject(mType,
                mLiteObject != null ? new CaptionLiteObject(mLiteObject) : null);
        clone.mTimelineStart = mTimelineStart;
        clone.mTimelineEnd = mTimelineEnd;
        clone.mValue = mValue;
        return clone;
    }
}
