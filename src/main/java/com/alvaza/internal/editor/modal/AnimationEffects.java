/*
 * Describes an animated visual effect on the timeline and pushes its geometry into native data
 * slots. Its rectangles are treated as fractions of the frame: onSizeChanged scales each one to
 * pixels, falls back to the full frame when the scaled rect is empty, and writes them to slots 14
 * to 17. It then rewrites the clip points as native array entries 0 and 1 and calls prepare while
 * not ready. The public constructors set the timeline and either an effect or an animation type.
 * writeToParcel and readFromParcel move the ready flag, the four optional rects and the clip
 * points in one fixed order.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.utils.ParcelWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 动效特效
 */
public class AnimationEffects extends VisualM implements EffectHost {
    /**
     * Cleared when onSizeChanged sees a new size after a nonzero one; while false, onSizeChanged
     * calls prepare again.
     */
    private boolean ready;
    /**
     * Fractional rects that onSizeChanged scales into native slots 14 (start), 15 (mask), 16 (end)
     * and 17 (source). A null rect sends 0 to its slot instead. setRects fills the first two, and
     * withRects fills the other two.
     */
    private RectF startRect;
    private RectF maskRect;
    private RectF endRect;
    private RectF sourceRect;
    /**
     * Clip points added by addClipPoint. On every size change each one is scaled and written as
     * one rect in native array 0 and one rotation in array 1.
     */
    private List<VideoObject.ClipPoint> clipPoints = new ArrayList<>();

    /**
     * Effect 0 with parameter 0 on the timeline from start to end, via the four-int constructor.
     */
    public AnimationEffects(int start, int end) {
        this(0, start, end);
    }

    public AnimationEffects(int effectId, int start, int end) {
        this(effectId, 0, start, end);
    }

    /**
     * Both offsets start at 0, which onSizeChanged reads as "no earlier size", so the first size
     * change never clears ready. Because ready is false by default, prepare still runs on that
     * first call.
     */
    public AnimationEffects(int effectId, int value, int start, int end) {
        this();
        setTimeline(start, end);
        setOffsetHigh(0);
        setOffsetLow(0);
        setOffset(0, 0);
        setEffect(effectId, value);
    }

    public AnimationEffects(int effectId, EffectParams effectParams) {
        this(effectId, effectParams, 0, 0);
    }

    public AnimationEffects(int effectId, EffectParams effectParams, int start, int end) {
        this();
        setTimeline(start, end);
        setOffsetHigh(0);
        setOffsetLow(0);
        setOffset(0, 0);
        setEffect(effectId, effectParams);
    }

    /**
     * Every public constructor chains here, and CREATOR uses it before readFromParcel fills in the
     * rest of the state.
     */
    protected AnimationEffects() {
        setOffsetLow(0);
    }

    public AnimationEffects(int duration, AnimationType animationType, int start, int end) {
        this(duration, animationType, start, end, null, null);
    }

    /**
     * Animation form: stores the duration, the animation type with the default interpolator,
     * copies of the rects and the timeline, then sets flag 2.
     */
    public AnimationEffects(int duration, AnimationType animationType, int start, int end,
                            RectF startRect, RectF maskRect) {
        this();
        setOriginalDuration(duration);
        setAnimation(animationType);
        setRects(startRect, maskRect);
        setTimeline(start, end);
        setFlagEnabled2(true);
        setOffset(0, 0);
    }

    public AnimationEffects(AnimationType animationType, int start, int end) {
        // Passes duration 0, so getOriginalDuration reports the timeline length instead.
        this(0, animationType, start, end, null, null);
    }

    @Override
    public void setRects(RectF start, RectF mask) {
        // Both rectangles are copied, so later changes to the caller's objects do not reach this
        // effect. A null rect stays unset.
        this.startRect = start != null ? new RectF(start) : null;
        this.maskRect = mask != null ? new RectF(mask) : null;
    }

    /**
     * Writes the rect to array 0 and its rotation to array 1, both with index -1, so each call
     * adds one pair to the two arrays together.
     */
    private void setClipRect(Rect rect, int rotation) {
        this.native_setArrayData(0, -1, encodeRect(rect));
        this.native_setArrayData(1, -1, rotation);
    }

    // 移除已有的裁剪数据，两项都移除成功时返回 true
    private boolean removeClipRects() {
        boolean rectsRemoved = this.native_removeArrayData(0) >= 0;
        boolean rotationsRemoved = this.native_removeArrayData(1) >= 0;
        if (!rectsRemoved || !rotationsRemoved) {
            return false;
        }
        return true;
    }

    @Override
    protected int type() {
        // Records the current hash code before reporting type 7 for this class.
        setHashCode(hashCode());
        return 7;
    }

    @Override
    protected int encodeParams(int id, EffectParams effectParams, ParcelWrapper
            parcelWrapper, boolean effectCleared, boolean ignoreSharpen) {
        // When effectCleared is false, a negative id is written as 0, but the unclamped id is still
        // returned.
        if (!effectCleared) {
            int written;
            if (id < 0) {
                written = 0;
            } else {
                written = id;
            }
            parcelWrapper.writeInt(written);
        }
        // A missing params object is written as a default EffectParams, so the parcel always
        // contains a params block after the optional id.
        if (effectParams == null) {
            effectParams = new EffectParams();
        }
        effectParams.write(parcelWrapper);
        return id;
    }

    public void setEffect(int effectId, int value) {
        setEffect(effectId, new EffectParams(value));
    }

    @Override
    public void onSizeChanged(int width, int height, EnhanceVideoEditor editor) {
        synchronized (this) {
            synchronized (this) {
                // Clears ready only when a stored nonzero width or height differs from the new
                // one. For example, stored 0x0 followed by 1920x1080 keeps ready, but 1920x1080
                // followed by 1280x720 clears it.
                if ((!(width == getOffsetHigh() || getOffsetHigh() == 0)) || (!(height == getOffsetLow() || getOffsetLow() == 0))) {
                    this.ready = false;
                }
                setOffsetHigh(width);
                setOffsetLow(height);
                Rect rect;
                if (this.startRect != null) {
                    // Each edge is a fraction times the frame size and is rounded, e.g. left 0.25
                    // at width 1920 gives 480. A rect that rounds to empty becomes the full frame.
                    rect = new Rect(Math.round(width * this.startRect.left), Math.round(height * this.startRect.top), Math.round(width * this.startRect.right), Math.round(height * this.startRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, width, height);
                    }
                    native_setData(14, encodeRect(rect));
                } else {
                    native_setData(14, 0);
                }
                if (this.maskRect != null) {
                    rect = new Rect(Math.round(width * this.maskRect.left), Math.round(height * this.maskRect.top), Math.round(width * this.maskRect.right), Math.round(height * this.maskRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, width, height);
                    }
                    native_setData(15, encodeRect(rect));
                } else {
                    native_setData(15, 0);
                }
                if (this.endRect != null) {
                    rect = new Rect(Math.round(width * this.endRect.left), Math.round(height * this.endRect.top), Math.round(width * this.endRect.right), Math.round(height * this.endRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, width, height);
                    }
                    native_setData(16, encodeRect(rect));
                } else {
                    native_setData(16, 0);
                }
                if (this.sourceRect != null) {
                    rect = new Rect(Math.round(width * this.sourceRect.left), Math.round(height * this.sourceRect.top), Math.round(width * this.sourceRect.right), Math.round(height * this.sourceRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, width, height);
                    }
                    native_setData(17, encodeRect(rect));
                } else {
                    native_setData(17, 0);
                }
                // Clears old clip data first so repeated onSizeChanged calls do not add the points
                // twice.
                removeClipRects();
                // Clip rects are scaled the same way as the rects above, but an empty result is
                // kept as it is rather than widened to the full frame.
                for (int i = 0; i < this.clipPoints.size(); i++) {
                    Rect pointRect = new Rect();
                    RectF rectF = this.clipPoints.get(i).rect;
                    pointRect.set(Math.round(width * rectF.left), Math.round(height * rectF.top), Math.round(width * rectF.right), Math.round(height * rectF.bottom));
                    setClipRect(pointRect, this.clipPoints.get(i).rotation);
                }
                // The result of prepare becomes ready, so a false return makes prepare run again
                // on the next size change.
                if (!this.ready) {
                    this.ready = prepare(editor);
                }
            }
        }
    }

    /**
     * The point reaches native data only on the next onSizeChanged, which writes all stored
     * points.
     */
    public void addClipPoint(RectF rect, int rotation) {
        this.clipPoints.add(new VideoObject.ClipPoint(rect, rotation));
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        // Reads in exactly the order writeToParcel writes: base state, the ready byte, four
        // presence bytes each followed by its rect when the byte is 1, then the clip-point array.
        super.readFromParcel(parcel);
        boolean ready = true;
        if (parcel.readByte() != 1) {
            ready = false;
        }
        this.ready = ready;
        if (parcel.readByte() == 1) {
            this.startRect = parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == 1) {
            this.maskRect = parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == 1) {
            this.endRect = parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == 1) {
            this.sourceRect = parcel.readParcelable(getClass().getClassLoader());
        }
        // A null array leaves the clip list empty rather than null.
        Parcelable[] clipPointArr = parcel.readParcelableArray(getClass().getClassLoader());
        this.clipPoints = new ArrayList<>();
        for (int i = 0; clipPointArr != null && i < clipPointArr.length; i++) {
            this.clipPoints.add((VideoObject.ClipPoint) clipPointArr[i]);
        }
    }

    @Override
    public void setAnimation(AnimationType animationType) {
        setAnimation(animationType, Interpolator.LINER);
    }

    @Override
    public void setAnimation(AnimationType animationType, Interpolator interpolator) {
        // 低 16 位为动画类型，32~47 位为插值器
        native_setData(13, (((long) interpolator.ordinal() << 32) & 0xffff00000000L) | animationType.ordinal());
    }

    /**
     * Hook that onSizeChanged runs while not ready; here it always succeeds at once.
     */
    protected boolean prepare(EnhanceVideoEditor enhanceVideoEditor) {
        return true;
    }

    /**
     * Sets or clears flag bit 2, which the animation constructor turns on.
     */
    public void setFlagEnabled2(boolean enabled) {
        if (enabled) {
            setFlags(2L);
        } else {
            clearFlags(2L);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Cloning goes through copy, which this class rejects with UnsupportedOperationException.
        return copy();
    }

    @Override
    public M copy() {
        throw new UnsupportedOperationException("Not support!");
    }

    @Override
    public int getOriginalDuration() {
        // A stored duration of 0 falls back to the timeline length, e.g. timeline 1000 to 3000
        // gives 2000.
        int layer = super.getOriginalDuration();
        if (layer == 0) {
            return getTimelineEnd() - getTimelineStart();
        }
        return layer;
    }

    /**
     * Copies both rects, which reach slots 16 and 17 on the next onSizeChanged. Returns this so
     * calls can be chained after a constructor.
     */
    public AnimationEffects withRects(RectF end, RectF source) {
        this.endRect = new RectF(end);
        this.sourceRect = new RectF(source);
        return this;
    }

    @Override
    public AnimationType getAnimationType() {
        // Keeps only the low 16 bits of slot 13, which drops the interpolator bits that
        // setAnimation put at bit 32 and above.
        return AnimationType.valueOf(native_getInteger(13) & 0xffff);
    }

    public static final Parcelable.Creator<AnimationEffects> CREATOR = new Parcelable.Creator<AnimationEffects>() {
        @Override
        public AnimationEffects createFromParcel(Parcel parcel) {
            // Builds through the protected constructor, then restores every field from the parcel.
            AnimationEffects animationEffects = new AnimationEffects();
            animationEffects.readFromParcel(parcel);
            return animationEffects;
        }

        @Override
        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        byte b = (byte) 1;
        parcel.writeByte((byte) (this.ready ? 1 : 0));
        // Each optional rect is preceded by a 1 or 0 byte that tells readFromParcel whether to
        // read a rect.
        parcel.writeByte(this.startRect != null ? (byte) 1 : (byte) 0);
        if (this.startRect != null) {
            parcel.writeParcelable(this.startRect, flags);
        }
        parcel.writeByte(this.maskRect != null ? (byte) 1 : (byte) 0);
        if (this.maskRect != null) {
            parcel.writeParcelable(this.maskRect, flags);
        }
        parcel.writeByte(this.endRect != null ? (byte) 1 : (byte) 0);
        if (this.endRect != null) {
            parcel.writeParcelable(this.endRect, flags);
        }
        if (this.sourceRect == null) {
            b = (byte) 0;
        }
        parcel.writeByte(b);
        if (this.sourceRect != null) {
            parcel.writeParcelable(this.sourceRect, flags);
        }
        // Clip points are written last, as a parcelable array that matches the final read in
        // readFromParcel.
        VideoObject.ClipPoint[] clipPointArr = new VideoObject.ClipPoint[this.clipPoints.size()];
        this.clipPoints.toArray(clipPointArr);
        parcel.writeParcelableArray(clipPointArr, flags);
    }

    /**
     * Range and ease values live only in these Java fields. Each of their setters also adds key 1
     * to frameKeySet.
     */
    private int rangeStart;
    private int rangeEnd;
    private int easeIn;
    private int easeOut;
    private int easeStrength;

    /**
     * The part (ms from the start) over which the move runs.
     */
    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
        frameKeySet.add(1L);
    }

    /**
     * Stores the ease-in and ease-out values and the strength, and marks key 1 in frameKeySet as
     * setRange does.
     */
    public void setEase(int in, int out, int strength) {
        easeIn = in;
        easeOut = out;
        easeStrength = strength;
        frameKeySet.add(1L);
    }
}
