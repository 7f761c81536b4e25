/*
 * Wraps a native media record that keeps most state in numbered slots. Scalars go through
 * native_setData and native_getInteger/native_getLong, strings sit in slots from 100 upward, and
 * indexed arrays hold path skip times (3) and flag words (4). Java itself holds only the mime
 * type, sort weight, tag and a FrameKeySet; setters add key 1 or 3 to it when they change
 * something. Constructors create the native record, store type() in slot 0 and, for fresh objects,
 * set default channel weights. Parceling copies slots 0 to 21, both arrays and the tag, in an
 * order readFromParcel must match.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.keyframe.FrameKeySet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

public abstract class MediaObject2 implements Parcelable {
    private static native void native_init();

    /**
     * A single Matrix shared by every instance and subclass; each use must reset it first.
     */
    protected static Matrix transformMatrix = new Matrix();
    protected long m_lNativeHandle;
    /**
     * Integer.MIN_VALUE is the "unset" sentinel checked by isUnset and restored by
     * resetSortWeight.
     */
    private int sortWeight = Integer.MIN_VALUE;
    private String mimeType = "*/*";

    static {
        // Runs once when the class loads, before any constructor calls native_setup.
        native_init();
    }

    protected FrameKeySet frameKeySet = new FrameKeySet();
    /**
     * 用户自定义数据
     */
    private Object tag;
    /**
     * 保留字段，java 层该字段永远为0.
     */
    @SuppressWarnings("unused")
    protected final int reserved = 0;

    /**
     * type() is a virtual call made before subclass fields are initialized. setChannels sets alpha
     * and audio weight to 100 at layer 0, and its false argument adds no frame key.
     */
    protected MediaObject2() {
        super();
        native_setup(null);
        native_setData(0, type());
        setChannels(100, 100, 0, false);
    }

    /**
     * Copies native state from rhs, then overwrites slot 1 with this object's own hashCode() and
     * slot 0 with type().
     */
    public MediaObject2(MediaObject2 rhs) {
        super();
        native_setup(rhs);
        setHashCode(hashCode());
        native_setData(0, type());
    }

    /**
     * Sizes a centred rectangle of ratio ar to cover the whole destination, so it may extend past
     * the edges. For ar 1.0 in 200x100, dstAR 2 > 1 gives width 200 and height 200, which yields
     * (0,-50,200,150).
     */
    public static void fitRect(float ar, int dstWidth, int dstHeight, Rect dstRect) {
        int width, height;
        float dstAR = dstWidth / (float) dstHeight;
        if (dstAR > ar) {
            width = dstWidth;
        } else {
            width = Math.round((float) dstHeight * ar);
        }
        if (dstAR < ar) {
            height = dstHeight;
        } else {
            height = Math.round((float) dstWidth / ar);
        }
        dstRect.left = (dstWidth - width) / 2;
        dstRect.right = dstRect.left + width;

        dstRect.top = (dstHeight - height) / 2;
        dstRect.bottom = dstRect.top + height;
    }

    public static void fitRect(int dstWidth, int dstHeight, int arWidth,
                               int arHeight, Rect dstRect) {
        // Resolves to the (int, int, float, Rect) overload, the fit-inside variant.
        fitRect(dstWidth, dstHeight, (float) arWidth / arHeight, dstRect);
    }

    /**
     * calculate rect: rect with aspect ratio ar centered in dstWidth x dstHeight, stored in dstRect
     */
    public static void fitRect(int dstWidth, int dstHeight, float ar,
                               Rect dstRect) {
        // The rectangle touches the destination on its tighter side: for ar 1.0 in 200x100, ar <
        // dstAR gives height 100 and width 100, so (50,0,150,100). Equal ratios give the full
        // destination.
        int width, height;
        float dstAR = dstWidth / (float) dstHeight;
        if (ar > dstAR) {
            width = dstWidth;
        } else {
            width = Math.round((float) dstHeight * ar);
        }
        if (ar < dstAR) {
            height = dstHeight;
        } else {
            height = Math.round((float) dstWidth / ar);
        }
        dstRect.left = (dstWidth - width) / 2;
        dstRect.right = dstRect.left + width;

        dstRect.top = (dstHeight - height) / 2;
        dstRect.bottom = dstRect.top + height;
    }

    private native void native_finalize();

    private native void native_setup(MediaObject2 rhs);

    private native int native_reset(int flags);

    protected static float roundToTenth(float value) {
        // new BigDecimal throws NumberFormatException for NaN, so NaN is returned before that.
        if (Float.isNaN(value)) {
            return value;
        }
        // Floors the exact binary value of the float, so 1.777… becomes 1.7, and 0.7f, stored as
        // 0.69999999…, becomes 0.6.
        return new BigDecimal(value).setScale(1, BigDecimal.ROUND_FLOOR)
                .floatValue();
    }

    protected void setHashCode(int id) {
        native_setData(1, id);
    }

    public String getPath() {
        return this.getStringAt(0);
    }

    public String getMimeType() {
        return mimeType;
    }

    protected void setOffsetLow(int offsetLow) {
        // Keeps the upper 32 bits of slot 2 and ORs in offsetLow; because only nonnegative values
        // pass, the widening to long cannot disturb the high half.
        if (offsetLow >= 0)
            native_setData(2, (native_getLong(2) >> 32 << 32) | offsetLow);
    }

    public Object getTag() {
        return tag;
    }

    protected void setOffsetHigh(int offsetHigh) {
        if (offsetHigh >= 0) {
            native_getLong(2);
            // Keeps the current low half: offsetHigh 2 with low 5 gives 0x0000000200000005.
            native_setData(2, ((long) offsetHigh << 32) | getOffsetLow());
        }
    }

    protected abstract int type();

    protected int computeDuration(boolean isVideoData) {
        // getClipEnd substitutes the original duration for an unset end; an end before the start
        // yields 0. isVideoData plays no part here.
        int duration = getClipEnd() - getClipStart();
        return Math.max(duration, 0);
    }

    protected long encodeRect(Rect region) {
        if (region == null) {
            return 0;
        }
        long result = 0;
        // Each coordinate takes 16 bits, with left lowest and bottom highest. Negatives are raised
        // by 65535 to match decodeRect, so -1 encodes as 65534; only values from -32767 to 32767
        // decode back unchanged.
        long left = region.left < 0 ? region.left + 65535 : region.left;
        long top = region.top < 0 ? region.top + 65535 : region.top;
        long right = region.right < 0 ? region.right + 65535 : region.right;
        long bottom = region.bottom < 0 ? region.bottom + 65535 : region.bottom;
        result |= left;
        result |= (top << 16);
        result |= (right << 32);
        result |= (bottom << 48);
        return result;
    }

    protected long encodeRect(RectF region) {
        // Each coordinate is rounded with Math.round before packing.
        return encodeRect(new Rect(Math.round(region.left),
                Math.round(region.top), Math.round(region.right),
                Math.round(region.bottom)));
    }

    /**
     * @param originalDuration 原始时长
     */
    protected void setOriginalDuration(int originalDuration) {
        native_setData(3, originalDuration);
    }

    /**
     * @param alphaWeight 0~100
     * @param audioWeight 0~100
     * @param layer       层级 0～100
     */
    protected void setChannels(int alphaWeight, int audioWeight, int layer,
                               boolean preMulitiplyAlpha) {
        // Slot 9 keeps its upper 32 bits and its low 16 bits, where setOffset puts x. Bits 16–23
        // take alpha and bits 24–31 the layer, and an out-of-range value keeps the previous byte.
        // With slot 9 at 0x10, setChannels(50, 80, 3, false) writes 0x03320010.
        long lastChannels = native_getLong(9);
        native_setData(
                9,
                (lastChannels >> 32 << 32)
                        | ((lastChannels & 0xFFFF))
                        | (((layer < 0 || layer > 100) ? (int) (lastChannels >> 24)
                                : layer) << 24)
                        | (((alphaWeight < 0 || alphaWeight > 100) ? (int) (lastChannels >> 16 & 0xFF)
                                : alphaWeight) << 16));
        // Audio weight fills bits 16–31 of slot 10, keeping the y offset in the low 16 bits;
        // outside 0–100 slot 10 is untouched.
        if (audioWeight >= 0 && audioWeight <= 100) {
            lastChannels = native_getLong(10);
            native_setData(10,
                    (lastChannels >> 32 << 32) | (lastChannels & 0xFFFF)
                            | (audioWeight << 16));
        }
        if (preMulitiplyAlpha) {
            frameKeySet.add(1L);
        }
    }

    protected void setArrayValue(int idx, long flags) {
        native_setArrayData(4, idx, flags);
    }

    public void setRects(Rect bounds, Rect crop) {
        long boundsValue = 0, cropValue = 0;
        // Null or empty rectangles become 0, and both slots 14 and 15 are written on every call.
        if (bounds != null && !bounds.isEmpty()) {
            boundsValue = encodeRect(bounds);
        }
        if (crop != null && !crop.isEmpty()) {
            cropValue = encodeRect(crop);
        }
        native_setData(14, boundsValue);
        native_setData(15, cropValue);
    }

    public void setRects(RectF bounds, RectF crop) {
        long boundsValue = 0, cropValue = 0;
        // Unlike the Rect overload, empty rectangles are encoded too; only null becomes 0.
        if (bounds != null) {
            boundsValue = encodeRect(bounds);
        }
        if (crop != null) {
            cropValue = encodeRect(crop);
        }
        native_setData(14, boundsValue);
        native_setData(15, cropValue);
    }

    /**
     * Reads in writeToParcel's order: mime type, sort weight, slots 0–21, path entries, flag
     * words, then the tag.
     */
    protected void readFromParcel(Parcel source) {

        mimeType = source.readString();
        sortWeight = source.readInt();
        for (int i = 0; i <= 21; i++) {
            native_setData(i, source.readLong());
        }
        int count = source.readInt();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                long skipTime = source.readLong();
                String filePath = source.readString();
                // The parcel carries whole seconds, which setPathEntry multiplies by 1000, so 3 is
                // stored again as 3000.
                setPathEntry(i, skipTime, filePath);
            }
        }

        count = source.readInt();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Each flag word is passed with index -1, in the order it was written.
                setArrayValue(-1, source.readLong());
            }
        }
        final byte tagMode = source.readByte();
        // Mode 0 and unknown modes leave tag as it was.
        switch (tagMode) {
            case 1:// serializable mode
                tag = source.readSerializable();
                break;
            case 2:// parcel mode
                tag = source.readParcelable(getClass().getClassLoader());
                break;
            case 0: // nothing mode
            default:
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected void setPath(String path) {
        setPathEntry(0, 0, path);
    }

    protected boolean setPathEntry(int index, long skip, String path) {
        // An index below 0, or at or beyond the entry count, counts as new, and its string goes to
        // slot 100 + count - 1 after the skip time is written. Skip times are stored times 1000. A
        // null path stores null bytes; the result is true when the native call returns 0 or more.
        boolean modifying = index < 0
                || index >= native_getArrayDataSize(3);
        native_setArrayData(3, index, skip * 1000);
        if (modifying) {
            index = native_getArrayDataSize(3) - 1;
        }
        int err = native_setData(100 + index, path == null ? null : path.getBytes());
        return err >= 0;
    }

    protected boolean hasFlags(long flags) {
        // A negative word counts as 0; every bit of flags must be set, so hasFlags(0) is always
        // true.
        long result = Math.max(0, getArrayValue(0));
        return (result & flags) == flags;
    }

    protected long getArrayValue(int idx) {
        return native_getArrayData(4, idx);
    }

    public void resetFrameKeys() {
        frameKeySet.clear();
    }

    public int getSortWeight() {
        return this.sortWeight;
    }

    protected long getSeconds(int index) {
        long result = native_getArrayData(3, index);
        // Integer division drops milliseconds: 3500 gives 3, and negative values give 0.
        return result >= 0L ? result / 1000L : 0L;
    }

    public boolean setTimeline(int start, int end) {
        // The order of start and end is not checked and the result is always true; key 3 is added
        // only on a change.
        if (getTimelineStart() != start || getTimelineEnd() != end) {
            native_setData(7, start);
            native_setData(8, end);
            frameKeySet.add(3L);
        }
        return true;
    }

    protected boolean resetNative(int flags) {
        return native_reset(flags) > 0;
    }

    /**
     * release
     */
    public void release() {
        // Returns early while the native handle is 0.
        if (m_lNativeHandle == 0)
            return;
        native_finalize();
    }

    public int getHashCode() {
        return native_getInteger(1);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Reverses encodeRect: a 16-bit field above 32767 is made negative by subtracting 65535, so
     * 65534 becomes -1.
     */
    protected Rect decodeRect(long data) {
        Rect result = new Rect();
        result.left = (int) (data & 0xFFFF);
        if (result.left > 32767) {
            result.left -= 65535;
        }
        result.top = (int) (data >> 16 & 0xFFFF);
        if (result.top > 32767) {
            result.top -= 65535;
        }
        result.right = (int) (data >> 32 & 0xFFFF);
        if (result.right > 32767) {
            result.right -= 65535;
        }
        result.bottom = (int) (data >> 48 & 0xFFFF);
        if (result.bottom > 32767) {
            result.bottom -= 65535;
        }
        return result;
    }

    public abstract MediaObject2 copy();

    native protected final void native_setData(int id, int value);

    native protected final void native_setData(int id, long value);

    native protected final int native_setData(int id, byte[] value);

    native protected final int native_getInteger(int id);

    native protected final long native_getLong(int id);

    native protected final byte[] native_getByteArray(int id);

    native protected final void native_setArrayData(int id, int i, long value);

    native protected final long native_getArrayData(int id, int i);

    native protected final int native_getArrayDataSize(int id);

    native protected final int native_removeArrayData(int id);

    public int getOriginalDuration() {
        return native_getInteger(3);
    }

    public MediaObject2 setDirtyTracking(boolean on) {
        // Stores whatever frameKeySet.serialize(on) returns in slot 512.
        native_setData(512, frameKeySet.serialize(on));
        return this;
    }

    protected void clearFlags(long flags) {
        // A negative word is clamped to 0 first and is stored back as 0.
        long result = Math.max(0, getArrayValue(0));
        result &= ~flags;
        setArrayValue(0, result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean setClipRange(int startTime, int endTime) {
        // Accepts start < end, or 0 to 0, and clamps both to the original duration: with 4000 ms,
        // (1000, 6000) stores (1000, 4000) and (5000, 6000) stores (4000, 4000). Storing 0 as the
        // end makes getClipEnd report the full duration again. The change check reads the raw end
        // slot.
        if (startTime < endTime || (startTime == endTime && startTime == 0)) {
            startTime = Math.min(startTime, getOriginalDuration());
            endTime = Math.min(endTime, getOriginalDuration());
            int currentEnd = native_getInteger(6);
            if (getClipStart() != startTime || currentEnd != endTime) {
                native_setData(5, startTime);
                native_setData(6, endTime);
                frameKeySet.add(3L);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The finally block makes the superclass finalize run even if release throws.
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * @param idx 索引
     * @return 字符串，不存在时返回null
     */
    protected String getStringAt(int idx) {
        byte[] buffer = native_getByteArray(100 + idx);
        // Decodes with the platform default charset, matching path.getBytes() in setPathEntry.
        return buffer != null ? new String(buffer) : null;
    }

    public void resetSortWeight() {
        this.sortWeight = Integer.MIN_VALUE;
    }

    public int getTimelineStart() {
        return native_getInteger(7);
    }

    public int getTimelineEnd() {
        return native_getInteger(8);
    }

    public int getClipStart() {
        return native_getInteger(5);
    }

    protected int getOffsetHigh() {
        // The shift keeps the upper 32 bits of slot 2; getOffsetLow's int cast keeps the lower 32.
        return (int) (native_getLong(2) >> 32);
    }

    protected int getOffsetLow() {
        return (int) (native_getLong(2) & ~0L);
    }

    /**
     * return 裁剪区域结束时间，未设置时为原始时长
     */
    public int getClipEnd() {
        int value = native_getInteger(6);
        return value == 0 ? getOriginalDuration() : value;
    }

    public void setSortWeight(int weight) {
        this.sortWeight = weight;
    }

    public int getDuration() {
        // With clip range 1000–3000 this returns 2000.
        return computeDuration(false);
    }

    /**
     * @param xOffset xOffset 偏移值
     * @param yOffset yOffset 偏移值
     */
    public MediaObject2 setOffset(int xOffset, int yOffset) {
        // x goes into the low 16 bits of slot 9 and y into those of slot 10, from 0 to 0xFFFE. A
        // rejected value leaves its slot alone, yet key 1 is added regardless.
        if (xOffset >= 0 && xOffset < 0xFFFF) {
            native_setData(9,
                    (native_getLong(9) >> 16 << 16)
                            | xOffset);
        }
        if (yOffset >= 0 && yOffset < 0xFFFF) {
            native_setData(10,
                    (native_getLong(10) >> 16 << 16)
                            | yOffset);
        }
        frameKeySet.add(1L);
        return this;
    }

    /**
     * 设置本MediaObject的媒体类型
     */
    public MediaObject2 setMimeType(String type) {
        this.mimeType = type;
        return this;
    }

    protected void setFlags(long flags) {
        // A negative word is clamped to 0 first, so only flags remain set.
        long result = Math.max(0, getArrayValue(0));
        result |= flags;
        setArrayValue(0, result);
    }

    /**
     * @return 是否未设置
     */
    public boolean isUnset() {
        return this.sortWeight == Integer.MIN_VALUE;
    }

    @Override
    public String toString() {
        return String
                .format(Locale.getDefault(),
                        "Media path:%s,sort weight:%d,clip time(%d,%d),timeline(%d,%d),duration(%d,#%d),%s",
                        getPath(), getSortWeight(), getClipStart(),
                        getClipEnd(), getTimelineStart(), getTimelineEnd(),
                        getDuration(), getOriginalDuration(), super.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the format readFromParcel depends on; skip times go out in whole
        // seconds via getSeconds.
        dest.writeString(mimeType);
        dest.writeInt(sortWeight);
        for (int i = 0; i <= 21; i++) {
            dest.writeLong(native_getLong(i));
        }
        int count = native_getArrayDataSize(3);
        dest.writeInt(count);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                long skipTime = getSeconds(i);
                dest.writeLong(skipTime);
                dest.writeString(getStringAt(i));
            }
        }
        count = native_getArrayDataSize(4);
        dest.writeInt(count);
        for (int i = 0; i < count; i++) {
            dest.writeLong(getArrayValue(i));
        }
        // Serializable is checked first, so a tag that is both Serializable and Parcelable uses
        // mode 1; any other tag, including null, is written as mode 0 and not stored.
        if (tag instanceof Serializable) {
            dest.writeByte((byte) 1);
            dest.writeSerializable((Serializable) tag);
        } else if (tag instanceof Parcelable) {
            dest.writeByte((byte) 2);
            dest.writeParcelable((Parcelable) tag, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }
}
