/*
 * Models an audio clip whose settings are kept in native data slots. Slot 18 holds the volume, 19
 * holds the speed factor times 100, and 20 packs the channel, sub and pan modes into one byte
 * each. Slots 4 and 202 hold a curve id and its serialized CurveData. computeDuration divides the
 * base length by the stored factor. fetchIntArray sends a float through slot 4096 and reads back a
 * float list as ints scaled by 1000. The nested CurveData, point and style types only serialize
 * themselves into a ParcelWrapper.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.utils.ParcelWrapper;

public class AudioObject extends M {
    /**
     * Used only by CREATOR, before readFromParcel restores the state.
     */
    private AudioObject() {

    }

    /**
     * New clips start at volume 100 and channel mode 2. The sub and pan modes are read back from
     * slot 20 when the channel is set.
     */
    public AudioObject(String path, int duration) {
        setOriginalDuration(duration);
        setTag(path);
        setVolume(100);
        setChannelMode(2);
    }

    public AudioObject(AudioObject other) {
        super(other);
    }

    @Override
    protected int type() {
        // Records the current hash code before reporting type 1 for audio.
        setHashCode(hashCode());
        return 1;
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
    }

    @Override
    public void setTag(String tag) {
        super.setTag(tag);
    }

    /**
     * Redirects to setTrimRange, which calls setClipRange, so there is no recursion.
     */
    public M setSourceRange(int start, int end) {
        return setTrimRange(start, end);
    }

    /**
     * With raw false and a factor set, the length is scaled by playback speed, e.g. 10000 at
     * factor 2.0 gives 5000. A stored factor of 0 is skipped to avoid dividing by zero.
     */
    @Override
    protected int computeDuration(boolean raw) {
        if (raw || getFactor() == 0.0f) {
            return super.computeDuration(raw);
        }
        return (int) (super.computeDuration(raw) / getFactor());
    }

    /**
     * Playback speed 0.2..5, kept as speed * 100 like the visual objects.
     */
    public boolean setSpeed(float speed) {
        // Shares slot 19 with setFactor, so the two calls overwrite each other. The value is
        // truncated, e.g. 1.5 stores 150. An out-of-range speed changes nothing and returns false.
        if (speed >= 0.2 && speed <= 5f) {
            native_setData(19, (int) (speed * 100));
            return true;
        }
        return false;
    }

    public AudioObject setTrimRange(int start, int end) {
        setClipRange(start, end);
        return this;
    }

    public boolean setFactor(float f) {
        // Accepts a narrower range than setSpeed. The factor is truncated to f*100, e.g. 0.5
        // stores 50 and getFactor then returns 0.5.
        if (f < 0.25f || f > 4.0f) {
            return false;
        }
        native_setData(19, (int) (f * 100.0f));
        return true;
    }

    public float getFactor() {
        // Reverses the *100 scaling. A slot holding 0 gives 0, which computeDuration treats as
        // unset.
        return native_getInteger(19) / 100.0f;
    }

    public void setCurve(int curveId, CurveData curveData) {
        // The serialized curve goes to slot 202 before the id goes to slot 4. A null curve clears
        // slot 202.
        writeCurveData(this, curveData);
        native_setData(4, (long) curveId);
    }

    /**
     * Static so it can take any M. The wrapper is released after toBytes on both the null and
     * non-null paths.
     */
    static void writeCurveData(M m, CurveData curveData) {
        ParcelWrapper wrapper = ParcelWrapper.obtain();
        if (curveData != null) {
            curveData.write(wrapper);
            m.native_setData(202, wrapper.toBytes());
        } else {
            m.native_setData(202, null);
        }
        wrapper.release();
    }

    public void setCurve(int curveId) {
        setCurve(curveId, null);
    }

    /**
     * The request and the reply share one Parcel. The float goes out through slot 4096, and the
     * reply bytes are unmarshalled into the same parcel and rewound to 0. A count n is followed by
     * n floats, each multiplied by 1000 and truncated, e.g. 1.2345 becomes 1234. A null reply or a
     * count of 0 or less returns null, and the finally block recycles the parcel even if a native
     * call throws.
     */
    static int[] fetchIntArray(M m, float measure) {
        int[] values = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeFloat(measure);
            m.native_setData(4096, parcel
                    .marshall());
            byte[] reply = m.native_getByteArray
                    (4096);
            if (reply != null) {
                parcel.unmarshall(reply, 0, reply.length);
                parcel.setDataPosition(0);
                int count = parcel.readInt();
                if (count > 0) {
                    values = new int[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = (int) (parcel.readFloat() * 1000.0f);
                    }
                }
            }
            return values;
        } finally {
            parcel.recycle();
        }
    }

    public int[] fetchIntArray(float measure) {
        return fetchIntArray(this, measure);
    }

    /**
     * Fade in and fade out lengths in ms.
     */
    public void setFade(int fadeIn, int fadeOut) {
        // The fade lengths are held only in fields, and key 1 is added to frameKeySet.
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        frameKeySet.add(1L);
    }

    private int fadeIn, fadeOut;

    /**
     * Writes the volume to slot 18 as given, with no range check.
     */
    public void setVolume(int volume) {
        native_setData(18, volume);
    }

    public int getVolume() {
        return native_getInteger(18);
    }

    /**
     * Packs channel into bits 0 to 7, sub into 8 to 15 and pan into 16 to 23, e.g. channel 2, sub
     * 1, pan 0 gives 258.
     */
    private void setAudioFlags(int channel, int sub, int pan) {
        native_setData(20, (long) ((channel | (sub << 8)) | (pan << 16)));
    }

    public int getChannelMode() {
        return (int) (native_getLong(20) & 255);
    }

    /**
     * An out-of-range mode falls back to 2 and is still written, with false reporting the
     * fallback. The sub and pan modes are read back first, so only the low byte changes.
     */
    public boolean setChannelMode(int mode) {
        boolean valid;
        if (mode < 0 || mode > 2) {
            mode = 2;
            valid = false;
        } else {
            valid = true;
        }
        setAudioFlags(mode, getSubMode(), getPanMode());
        return valid;
    }

    public int getSubMode() {
        return (int) ((native_getLong(20) >> 8) & 255);
    }

    public AudioObject setSubMode(int mode) {
        // An out-of-range sub mode is written as 0, and the call still returns this with no other
        // signal.
        int sub = 0;
        if (mode >= 0 && mode <= 2) {
            sub = mode;
        }
        setAudioFlags(getChannelMode(), sub, getPanMode());
        return this;
    }

    public int getPanMode() {
        return (int) ((native_getLong(20) >> 16) & 255);
    }

    public AudioObject setPanMode(int mode) {
        // An out-of-range pan mode is written as 0, keeping the channel and sub bytes.
        if (mode < 0 || mode > 2) {
            mode = 0;
        }
        setAudioFlags(getChannelMode(), getSubMode(), mode);
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s,factor(%d)", super.toString(),
                getVolume());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public M copy() {
        // Copies through the copy constructor, so clone returns a new AudioObject.
        return new AudioObject(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
    }

    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel parcel) {
            AudioObject audioObject = new AudioObject();
            audioObject.readFromParcel(parcel);
            return audioObject;
        }

        @Override
        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };

    /**
     * Curve description that write serializes into slot 202. Both scales and the offset default to
     * 1.
     */
    public static final class CurveData {
        private double scaleX = 1;
        private double scaleY = 1;
        private double offset = 1;
        private CurvePoint[] points;
        private CurveStyle style;
        private CurvePoint[] extraPoints;

        public CurveData setOffset(double offset) {
            this.offset = offset;
            return this;
        }

        public CurveData setScaleY(double scaleY) {
            this.scaleY = scaleY;
            return this;
        }

        public CurveData setPoints(CurvePoint[] points) {
            this.points = points;
            return this;
        }

        public CurveData setExtraPoints(CurvePoint[] extraPoints) {
            this.extraPoints = extraPoints;
            return this;
        }

        /**
         * Layout: three doubles, a count followed by that many points, a second count with its
         * points, then a style marker. The marker is 1 followed by the style, or -1 written
         * through writeObject. A null or empty point array writes a count of 0.
         */
        void write(ParcelWrapper parcelWrapper) {
            parcelWrapper.writeDouble(scaleX);
            parcelWrapper.writeDouble(scaleY);
            parcelWrapper.writeDouble(offset);
            if (this.points == null || this.points.length <= 0) {
                parcelWrapper.writeInt(0);
            } else {
                parcelWrapper.writeInt(this.points.length);
                for (CurvePoint curvePoint : this.points) {
                    curvePoint.write(parcelWrapper);
                }
            }
            if (this.extraPoints == null || this.extraPoints.length <= 0) {
                parcelWrapper.writeInt(0);
            } else {
                parcelWrapper.writeInt(this.extraPoints.length);
                for (CurvePoint curvePoint : this.extraPoints) {
                    curvePoint.write(parcelWrapper);
                }
            }
            if (this.style != null) {
                parcelWrapper.writeInt(1);
                this.style.write(parcelWrapper);
            } else {
                parcelWrapper.writeObject(Integer.valueOf(-1));
            }
        }

        public static class CurvePoint {
            private float x, y;

            public CurvePoint(float x, float y) {
                this.x = x;
                this.y = y;
            }

            void write(ParcelWrapper parcelWrapper) {
                // Each point is two floats, x then y.
                parcelWrapper.writeFloat(this.x);
                parcelWrapper.writeFloat(this.y);
            }
        }

        public static class CurveStyle {
            private int fontSize;
            private int fontColor;
            private String fontName;
            private String fontPath;
            private int shadowColor;
            private int outline;
            private int alpha;
            private int italic;
            private int bold;
            private int underline;

            void write(ParcelWrapper parcelWrapper) {
                // Ten fields in a fixed order, with the two font strings after the size and color.
                parcelWrapper.writeInt(this.fontSize);
                parcelWrapper.writeInt(this.fontColor);
                parcelWrapper.writeString(this.fontName);
                parcelWrapper.writeString(this.fontPath);
                parcelWrapper.writeInt(this.shadowColor);
                parcelWrapper.writeInt(this.outline);
                parcelWrapper.writeInt(this.alpha);
                parcelWrapper.writeInt(this.italic);
                parcelWrapper.writeInt(this.bold);
                parcelWrapper.writeInt(this.underline);
            }
        }
    }
}
