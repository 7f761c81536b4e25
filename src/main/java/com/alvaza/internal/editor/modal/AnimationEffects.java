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
    private RectF startRect;
    private RectF maskRect;
    private RectF endRect;
    private RectF sourceRect;
    private List<VideoObject.ClipPoint> clipPoints = new ArrayList<>();

    /**
     * Effect 0 with parameter 0 on the timeline from i to i2, via the four-int constructor.
     */
    public AnimationEffects(int i, int i2) {
        this(0, i, i2);
    }

    public AnimationEffects(int i, int i2, int i3) {
        this(i, 0, i2, i3);
    }

    public AnimationEffects(int i, int i2, int i3, int i4) {
        this();
        setTimeline(i3, i4);
        setOffsetHigh(0);
        setOffsetLow(0);
        setOffset(0, 0);
        setEffect(i, i2);
    }

    public AnimationEffects(int i, EffectParams effectParams) {
        this(i, effectParams, 0, 0);
    }

    public AnimationEffects(int i, EffectParams effectParams, int i2, int i3) {
        this();
        setTimeline(i2, i3);
        setOffsetHigh(0);
        setOffsetLow(0);
        setOffset(0, 0);
        setEffect(i, effectParams);
    }

    /**
     * Used by CREATOR, which fills every field from readFromParcel afterwards.
     */
    protected AnimationEffects() {
        setOffsetLow(0);
    }

    public AnimationEffects(int i, AnimationType animationType, int i2, int i3) {
        this(i, animationType, i2, i3, null, null);
    }

    public AnimationEffects(int i, AnimationType animationType, int i2, int i3, RectF rectF,
                            RectF rectF2) {
        this();
        setOriginalDuration(i);
        setAnimation(animationType);
        setRects(rectF, rectF2);
        setTimeline(i2, i3);
        setFlagEnabled2(true);
        setOffset(0, 0);
    }

    public AnimationEffects(AnimationType animationType, int i, int i2) {
        this(0, animationType, i, i2, null, null);
    }

    @Override
    public void setRects(RectF rectF, RectF rectF2) {
        // Both rectangles are copied, so later changes to the caller's objects do not reach this
        // effect. A null rect stays unset.
        this.startRect = rectF != null ? new RectF(rectF) : null;
        this.maskRect = rectF2 != null ? new RectF(rectF2) : null;
    }

    /**
     * Each clip point is written as a pair, the rect into array 0 and its value into array 1, so
     * both arrays grow together.
     */
    private void setClipRect(Rect rect, int i) {
        this.native_setArrayData(0, -1, encodeRect(rect));
        this.native_setArrayData(1, -1, i);
    }

    // 移除已有的裁剪数据，两项都移除成功时返回 true
    private boolean hasClipRect() {
        // Both removals always run, so neither array keeps stale entries when the other was
        // already empty.
        boolean z = this.native_removeArrayData(0) >= 0;
        boolean z2 = this.native_removeArrayData(1) >= 0;
        if (!z || !z2) {
            return false;
        }
        return true;
    }

    @Override
    protected int type() {
        // Registers the hash as a side effect; type 7 identifies this class to the native side.
        setHashCode(hashCode());
        return 7;
    }

    @Override
    protected int encodeParams(int i, EffectParams effectParams, ParcelWrapper
            parcelWrapper, boolean z, boolean z2) {
        // When z is false, a negative id is written as 0, but the unclamped i is still returned.
        if (!z) {
            int i2;
            if (i < 0) {
                i2 = 0;
            } else {
                i2 = i;
            }
            parcelWrapper.writeInt(i2);
        }
        // A null params object is replaced by defaults so a params block is always written after
        // the id.
        if (effectParams == null) {
            effectParams = new EffectParams();
        }
        effectParams.write(parcelWrapper);
        return i;
    }

    public void setEffect(int i, int i2) {
        setEffect(i, new EffectParams(i2));
    }

    @Override
    public void onSizeChanged(int i, int i2, EnhanceVideoEditor enhanceVideoEditor) {
        synchronized (this) {
            synchronized (this) {
                // A size of 0 means not yet sized, so the first real size does not count as a
                // change; only a change between two nonzero sizes forces prepare again.
                if ((!(i == getOffsetHigh() || getOffsetHigh() == 0)) || (!(i2 == getOffsetLow() || getOffsetLow() == 0))) {
                    this.ready = false;
                }
                setOffsetHigh(i);
                setOffsetLow(i2);
                Rect rect;
                if (this.startRect != null) {
                    // Rects hold fractions of the frame, e.g. left 0.25 at width 1280 becomes 320.
                    // A rect that rounds to empty is widened to the whole frame.
                    rect = new Rect(Math.round(((float) i) * this.startRect.left), Math.round(((float) i2) * this.startRect.top), Math.round(((float) i) * this.startRect.right), Math.round(((float) i2) * this.startRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, i, i2);
                    }
                    native_setData(14, encodeRect(rect));
                } else {
                    // Slots 14 to 17 take start, mask, end and source rects; 0 is written when a
                    // rect is unset.
                    native_setData(14, 0);
                }
                if (this.maskRect != null) {
                    rect = new Rect(Math.round(((float) i) * this.maskRect.left), Math.round(((float) i2) * this.maskRect.top), Math.round(((float) i) * this.maskRect.right), Math.round(((float) i2) * this.maskRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, i, i2);
                    }
                    native_setData(15, encodeRect(rect));
                } else {
                    native_setData(15, 0);
                }
                if (this.endRect != null) {
                    rect = new Rect(Math.round(((float) i) * this.endRect.left), Math.round(((float) i2) * this.endRect.top), Math.round(((float) i) * this.endRect.right), Math.round(((float) i2) * this.endRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, i, i2);
                    }
                    native_setData(16, encodeRect(rect));
                } else {
                    native_setData(16, 0);
                }
                if (this.sourceRect != null) {
                    rect = new Rect(Math.round(((float) i) * this.sourceRect.left), Math.round(((float) i2) * this.sourceRect.top), Math.round(((float) i) * this.sourceRect.right), Math.round(((float) i2) * this.sourceRect.bottom));
                    if (rect.isEmpty()) {
                        rect.set(0, 0, i, i2);
                    }
                    native_setData(17, encodeRect(rect));
                } else {
                    native_setData(17, 0);
                }
                // Clears old clip data first so repeated onSizeChanged calls do not add the points
                // twice.
                hasClipRect();
                for (int i3 = 0; i3 < this.clipPoints.size(); i3++) {
                    Rect rect2 = new Rect();
                    RectF rectF = this.clipPoints.get(i3).rect;
                    rect2.set(Math.round(((float) i) * rectF.left), Math.round(((float) i2) * rectF.top), Math.round(((float) i) * rectF.right), Math.round(((float) i2) * rectF.bottom));
                    setClipRect(rect2, this.clipPoints.get(i3).rotation);
                }
                // Runs only after the sizes and rects are written, so prepare sees the current
                // values.
                if (!this.ready) {
                    this.ready = prepare(enhanceVideoEditor);
                }
            }
        }
    }

    public void addClipPoint(RectF rectF, int i) {
        this.clipPoints.add(new VideoObject.ClipPoint(rectF, i));
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        boolean z = true;
        if (parcel.readByte() != (byte) 1) {
            z = false;
        }
        this.ready = z;
        if (parcel.readByte() == (byte) 1) {
            this.startRect = (RectF) parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == (byte) 1) {
            this.maskRect = (RectF) parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == (byte) 1) {
            this.endRect = (RectF) parcel.readParcelable(getClass().getClassLoader());
        }
        if (parcel.readByte() == (byte) 1) {
            this.sourceRect = (RectF) parcel.readParcelable(getClass().getClassLoader());
        }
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
     * Default always succeeds; subclasses override it to do size-dependent setup.
     */
    protected boolean prepare(EnhanceVideoEditor enhanceVideoEditor) {
        return true;
    }

    public void setFlagEnabled2(boolean z) {
        if (z) {
            setFlags(2L);
        } else {
            clearFlags(2L);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public M copy() {
        throw new UnsupportedOperationException("Not support!");
    }

    /**
     * A layer of 0 falls back to the timeline length, e.g. 1000 to 4000 gives layer 3000.
     */
    @Override
    public int getOriginalDuration() {
        int layer = super.getOriginalDuration();
        if (layer == 0) {
            return getTimelineEnd() - getTimelineStart();
        }
        return layer;
    }

    /**
     * Sets the end and source rects, which setRects leaves alone; returns this for chaining.
     */
    public AnimationEffects withRects(RectF rectF, RectF rectF2) {
        this.endRect = new RectF(rectF);
        this.sourceRect = new RectF(rectF2);
        return this;
    }

    @Override
    public AnimationType getAnimationType() {
        // Only the low 16 bits hold the type; the interpolator sits above them.
        return AnimationType.valueOf(native_getInteger(13) & 0xffff);
    }

    public static final Parcelable.Creator<AnimationEffects> CREATOR = new Parcelable.Creator<AnimationEffects>() {
        @Override
        public AnimationEffects createFromParcel(Parcel parcel) {
            AnimationEffects animationEffects = new AnimationEffects();
            animationEffects.readFromParcel(parcel);
            return animationEffects;
        }

        @Override
        public AnimationEffects[] newArray(int i) {
            return new AnimationEffects[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        // Reused below as the presence byte for sourceRect.
        byte b = (byte) 1;
        parcel.writeByte((byte) (this.ready ? 1 : 0));
        parcel.writeByte(this.startRect != null ? (byte) 1 : (byte) 0);
        if (this.startRect != null) {
            parcel.writeParcelable(this.startRect, i);
        }
        parcel.writeByte(this.maskRect != null ? (byte) 1 : (byte) 0);
        if (this.maskRect != null) {
            parcel.writeParcelable(this.maskRect, i);
        }
        parcel.writeByte(this.endRect != null ? (byte) 1 : (byte) 0);
        if (this.endRect != null) {
            parcel.writeParcelable(this.endRect, i);
        }
        if (this.sourceRect == null) {
            b = (byte) 0;
        }
        parcel.writeByte(b);
        if (this.sourceRect != null) {
            parcel.writeParcelable(this.sourceRect, i);
        }
        // Written last, matching the array read at the end of readFromParcel.
        VideoObject.ClipPoint[] clipPointArr = new VideoObject.ClipPoint[this.clipPoints.size()];
        this.clipPoints.toArray(clipPointArr);
        parcel.writeParcelableArray(clipPointArr, i);
    }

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

    public void setEase(int in, int out, int strength) {
        easeIn = in;
        easeOut = out;
        easeStrength = strength;
        frameKeySet.add(1L);
    }
}
