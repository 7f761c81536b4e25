package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.utils.ParcelWrapper;

public class AudioObject extends M {
    /**
     * Used only by CREATOR before readFromParcel.
     */
    private AudioObject() {

    }

    public AudioObject(String str, int i) {
        setOriginalDuration(i);
        setTag(str);
        // New audio starts at volume 100 and channel mode 2.
        setVolume(100);
        setChannelMode(2);
    }

    public AudioObject(AudioObject other) {
        super(other);
    }

    @Override
    protected int type() {
        setHashCode(hashCode());
        return 1;
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
    }

    @Override
    public void setTag(String str) {
        super.setTag(str);
    }

    /**
     * Redirects to setTrimRange, which calls setClipRange, so there is no recursion.
     */
    public M setSourceRange(int i, int i2) {
        return setTrimRange(i, i2);
    }

    /**
     * With z false and a factor set, the length is scaled by playback speed, e.g. 10000 at factor
     * 2.0 gives 5000. A stored factor of 0 is skipped to avoid dividing by zero.
     */
    @Override
    protected int computeDuration(boolean z) {
        if (z || getFactor() == 0.0f) {
            return super.computeDuration(z);
        }
        return (int) (((float) super.computeDuration(z)) / getFactor());
    }

    /**
     * Playback speed 0.2..5, kept as speed * 100 like the visual objects.
     */
    public boolean setSpeed(float speed) {
        if (speed >= 0.2 && speed <= 5f) {
            native_setData(19, (int) (speed * 100));
            return true;
        }
        return false;
    }

    public AudioObject setTrimRange(int i, int i2) {
        setClipRange(i, i2);
        return this;
    }

    /**
     * Accepts 0.25 to 4.0 and stores whole hundredths, truncated, so 1.5 is stored as 150 and
     * 0.333 reads back as 0.33. Out-of-range values return false and leave the old factor.
     */
    public boolean setFactor(float f) {
        if (f < 0.25f || f > 4.0f) {
            return false;
        }
        native_setData(19, (int) (f * 100.0f));
        return true;
    }

    public float getFactor() {
        return ((float) native_getInteger(19)) / 100.0f;
    }

    public void setCurve(int i, CurveData curveData) {
        // Curve data goes to slot 202 before the curve id is set in slot 4.
        writeCurveData(this, curveData);
        native_setData(4, (long) i);
    }

    static void writeCurveData(M m, CurveData curveData) {
        ParcelWrapper obtain = ParcelWrapper.obtain();
        if (curveData != null) {
            curveData.write(obtain);
            m.native_setData(202, obtain.toBytes());
        } else {
            // A null curve clears slot 202.
            m.native_setData(202, null);
        }
        obtain.release();
    }

    public void setCurve(int i) {
        setCurve(i, null);
    }

    /**
     * Request and reply go through slot 4096: measure is sent as one float, and the reply is a
     * count followed by that many floats. Each float is scaled by 1000 and truncated, e.g. 1.2345
     * gives 1234. Returns null when there is no reply or the count is not positive.
     */
    static int[] fetchIntArray(M m, float measure) {
        int[] iArr = null;
        Parcel obtain = Parcel.obtain();
        try {
            obtain.writeFloat(measure);
            m.native_setData(4096, obtain
                    .marshall());
            byte[] native_getByteArray = m.native_getByteArray
                    (4096);
            if (native_getByteArray != null) {
                obtain.unmarshall(native_getByteArray, 0, native_getByteArray.length);
                obtain.setDataPosition(0);
                int readInt = obtain.readInt();
                if (readInt > 0) {
                    iArr = new int[readInt];
                    for (int i = 0; i < readInt; i++) {
                        iArr[i] = (int) (obtain.readFloat() * 1000.0f);
                    }
                }
            }
            return iArr;
        } finally {
            obtain.recycle();
        }
    }

    public int[] fetchIntArray(float measure) {
        return fetchIntArray(this, measure);
    }

    /**
     * Fade in and fade out lengths in ms.
     */
    public void setFade(int fadeIn, int fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        frameKeySet.add(1L);
    }

    private int fadeIn, fadeOut;

    public void setVolume(int volume) {
        native_setData(18, volume);
    }

    public int getVolume() {
        return native_getInteger(18);
    }

    /**
     * Packs three bytes: channel in bits 0 to 7, sub in 8 to 15, pan in 16 to 23, e.g. (2, 1, 0)
     * gives 0x102. Every setter re-reads the other two, so only its own byte changes.
     */
    private void setAudioFlags(int channel, int i2, int i3) {
        native_setData(20, (long) ((channel | (i2 << 8)) | (i3 << 16)));
    }

    public int getChannelMode() {
        return (int) (native_getLong(20) & 255);
    }

    public boolean setChannelMode(int i) {
        boolean z;
        // Out-of-range input still writes mode 2 but returns false.
        if (i < 0 || i > 2) {
            i = 2;
            z = false;
        } else {
            z = true;
        }
        setAudioFlags(i, getSubMode(), getPanMode());
        return z;
    }

    public int getSubMode() {
        return (int) ((native_getLong(20) >> 8) & 255);
    }

    public AudioObject setSubMode(int i) {
        // Values outside 0 to 2 fall back to 0 with no error.
        int i2 = 0;
        if (i >= 0 && i <= 2) {
            i2 = i;
        }
        setAudioFlags(getChannelMode(), i2, getPanMode());
        return this;
    }

    public int getPanMode() {
        return (int) ((native_getLong(20) >> 16) & 255);
    }

    public AudioObject setPanMode(int i) {
        if (i < 0 || i > 2) {
            i = 0;
        }
        setAudioFlags(getChannelMode(), getSubMode(), i);
        return this;
    }

    @Override
    public String toString() {
        return String.format("%s,factor(%d)", new Object[]{super.toString(),
                Integer.valueOf(getVolume())});
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public M copy() {
        return new AudioObject(this);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }

    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel parcel) {
            AudioObject audioObject = new AudioObject();
            audioObject.readFromParcel(parcel);
            return audioObject;
        }

        @Override
        public AudioObject[] newArray(int i) {
            return new AudioObject[i];
        }
    };

    /**
     * scaleX, offset and style have no setters here, so scaleX and offset are always written as 1
     * and style is absent.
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
         * Layout: three doubles, then a point count and points, then an extra-point count and
         * points, then 1 and a style, or -1 when there is no style. A null or empty array writes a
         * count of 0.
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
                for (CurvePoint curvePoint2 : this.extraPoints) {
                    curvePoint2.write(parcelWrapper);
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
