/*
 * Models a video clip on top of ImageObject, keeping most state in native long slots and flag
 * bits. Several setters pack an int into the upper 32 bits of a slot and keep its lower 32 bits,
 * so two values can share one slot. Clip points live in two parallel native arrays: array 0 holds
 * a packed rectangle and array 1 a rotation. Parcelling writes the ImageObject state, then the
 * clip point count, then one rectangle and rotation pair per point, and reading consumes them in
 * that same order.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class VideoObject extends ImageObject {
    /**
     * Builds an empty object through the private constructor and lets readFromParcel fill it, so
     * the read order must mirror writeToParcel.
     */
    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel parcel) {
            VideoObject object = new VideoObject();
            object.readFromParcel(parcel);
            return object;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };

    /**
     * Used only by CREATOR; every field is filled later by readFromParcel.
     */
    private VideoObject() {
    }

    /**
     * Sets the defaults a new clip starts with: factor 100 and scale mode 0.
     */
    public VideoObject(int duration, int width, int height) {
        setOriginalDuration(duration);
        setOffsetHigh(width);
        // the height is the low half of slot 2 (as in ImageObject)
        setOffsetLow(height);
        setFactor(100);
        setScaleMode(0);
    }

    public VideoObject(VideoObject other) {
        super(other);
    }

    public VideoObject(String path, int duration, int width, int height, boolean silent) {
        this(duration, width, height);
        setPath(path);
        // When keepAudio is set, the silent argument is ignored and the clip is left unsilenced.
        if (keepAudio) {
            setSilent(false);
        } else {
            setSilent(silent);
        }
    }

    public boolean isSilent() {
        // Bit 65536 is the same bit that setSilent sets and clears.
        return hasFlags(65536L);
    }

    public void setAudioIndex(int index) {
        setAudioIndex(index, (AudioObject.CurveData) null);
    }

    /**
     * Flag 4 keeps the clip's own audio track out of the mix; the builders set it for muted media
     * and for media whose audio is added as a separate AudioObject.
     */
    public void setAudioEnabled(boolean enabled) {
        if (enabled) {
            setFlags(4L);
        } else {
            clearFlags(4L);
        }
    }

    public int getClipPointCount() {
        // The size of array 0 is the point count; array 1 is read at the same indices.
        return native_getArrayDataSize(0);
    }

    @Override
    protected int type() {
        // Each call also stores the current hashCode through setHashCode, so type() has a side
        // effect.
        setHashCode(hashCode());
        return 3;
    }

    @Override
    protected int computeDuration(boolean raw) {
        // Playback duration is the base duration divided by speed, e.g. 10000 ms at speed 2.0
        // gives 5000. Zero speed falls through to the undivided value rather than dividing by
        // zero.
        if ((!raw) && (getSpeed() != 0.0F))
            return (int) (super.computeDuration(false) / getSpeed());
        return super.computeDuration(raw);
    }

    /**
     * Always throws, so setImageData on a video also always fails with IllegalAccessError.
     */
    public final VideoObject setSourceBytes(byte[] data, int offset, int length) {
        throw new IllegalAccessError("Unsupport method `setMediaSourceBytes`");
    }

    public void setAudioIndex(int index, AudioObject.CurveData curveData) {
        // Curve data is written before the index is packed into slot 4.
        AudioObject.writeCurveData(this, curveData);
        // audio index is kept in the upper 32 bits of slot 4
        native_setData(4, (long) index << 32 | native_getLong(4) & 4294967295L);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Each point takes two longs, rectangle then rotation, matching the order writeToParcel
        // uses.
        int count = parcel.readInt();
        for (int i = 0; ; i++) {
            if (i >= count)
                return;
            native_setArrayData(0, -1, parcel.readLong());
            native_setArrayData(1, -1, parcel.readLong());
        }
    }

    public void setLocked(boolean locked) {
        if (locked) {
            // Bit 16 marks the clip locked; false clears it.
            setFlags(16L);
            return;
        }
        clearFlags(16L);
    }

    public ClipPoint getClipPoint(int index) {
        // The rectangle is unpacked from array 0 by decodeRect, and the rotation long from array 1
        // is narrowed to int.
        RectF rectF = new RectF(decodeRect(native_getArrayData(0, index)));
        return new ClipPoint(rectF, (int) native_getArrayData(1, index));
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Returns copy() without calling super.clone, so this never throws
        // CloneNotSupportedException.
        return copy();
    }

    @Override
    public MediaObject2 copy() {
        return new VideoObject(this);
    }

    public VideoObject setOffset(int first, int second) {
        // Each argument is checked on its own, and a value outside 0 to 65534 is skipped:
        // setOffset(70000, 5) updates only slot 10. Key 1 is added to frameKeySet even if neither
        // slot changed.
        if ((first >= 0) && (first < 65535))
            native_setData(9, (long) first << 32 | native_getLong(9) & 4294967295L);
        if ((second >= 0) && (second < 65535))
            native_setData(10, (long) second << 32 | native_getLong(10) & 4294967295L);
        frameKeySet.add(1L);
        return this;
    }

    public boolean setScaleMode(int mode) {
        // Only modes 0 to 2 are stored, in the upper half of slot 20; any other value leaves the
        // slot unchanged and returns false.
        if ((mode >= 0) && (mode <= 2)) {
            native_setData(20, (long) mode << 32 | native_getLong(20) & 4294967295L);
            return true;
        }
        return false;
    }

    @Override
    protected Rect getClipRect() {
        Rect rect = getCropRect();
        // When there is no crop, the first clip point's rectangle is rounded into the returned
        // Rect.
        if ((rect.isEmpty()) && (getClipPointCount() > 0))
            getClipPoint(0).rect.round(rect);
        return rect;
    }

    public int getFactor() {
        return native_getInteger(18);
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            setFlags(32L);
            return;
        }
        clearFlags(32L);
    }

    @Override
    public ImageObject setImageData(byte[] data, int offset, int length) {
        return setSourceBytes(data, offset, length);
    }

    public VideoObject setSilent(boolean silent) {
        if (silent) {
            setFlags(65536L);
            return this;
        }
        clearFlags(65536L);
        return this;
    }

    public void setFactor(int factor) {
        // Overwrites the whole of slot 18 with no range check; getFactor reads it back as an int.
        native_setData(18, factor);
    }

    @Override
    public String toString() {
        // Uses the default locale, so the speed may print as 1.500 or 1,500.
        return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)", super.toString(),
                getSpeed(), getFactor());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        int count = getClipPointCount();
        parcel.writeInt(count);
        for (int i = 0; ; i++) {
            if (i >= count)
                return;
            parcel.writeLong(native_getArrayData(0, i));
            parcel.writeLong(native_getArrayData(1, i));
        }
    }

    /**
     * A rectangle with its rotation, as returned by getClipPoint; it parcels the rectangle first,
     * then the rotation.
     */
    public static class ClipPoint implements Parcelable {
        public static final Creator<ClipPoint> CREATOR = new Creator<ClipPoint>() {
            @Override
            public ClipPoint createFromParcel(Parcel in) {
                return new ClipPoint(in);
            }

            @Override
            public ClipPoint[] newArray(int size) {
                return new ClipPoint[size];
            }
        };

        public ClipPoint(RectF rect, int rotation) {
            this.rect = rect;
            this.rotation = rotation;
        }

        protected ClipPoint(Parcel in) {
            rect = in.readParcelable(Rect.class.getClassLoader());
            rotation = in.readInt();
        }

        public final RectF rect;

        public final int rotation;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(rect, flags);
            dest.writeInt(rotation);
        }
    }

    private boolean forceSWDecoder;
    private int mixMode;

    /**
     * Only stores the flag; unlike setMixMode, it does not add to frameKeySet.
     */
    public void setForceSWDecoder(boolean force) {
        forceSWDecoder = force;
    }

    /**
     * 0 mixed with the factor of the whole, 2 by its own factor.
     */
    public void setMixMode(int mode) {
        // The mode is stored without a range check, and key 1 is added to frameKeySet.
        mixMode = mode;
        frameKeySet.add(1L);
    }

    private int audioFadeIn, audioFadeOut;

    /**
     * Audio fade in and fade out lengths in ms.
     */
    public void setAudioFade(int fadeIn, int fadeOut) {
        // Neither length is checked, and key 1 is added to frameKeySet.
        audioFadeIn = fadeIn;
        audioFadeOut = fadeOut;
        frameKeySet.add(1L);
    }

    private boolean androidQCompat;

    /**
     * Set for video read on Android 10 and above.
     */
    public void setAndroidQCompat(boolean compat) {
        // Only stores the flag; frameKeySet is left untouched.
        androidQCompat = compat;
    }
}
