/*
 * Blends a main source with a second source under a mix mode. Array value 6 keeps the mix mode in
 * its low 32 bits and the mix parameter in its high 32 bits; setMixParam writes the parameter only
 * in mode 4. The group constructor pairs an existing top-level MGroup with a placeholder
 * ImageObject and links both native handles into array 2 at indices 1 and 2, and release unlinks
 * them. After the base state, the picture and the group are parcelled as optional entries, each
 * behind a presence byte.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.BlendParameters;

/**
 * 融合特效
 */
public class BlendVisualM extends VisualM {
    private ImageObject picture;
    private MGroup group;

    private BlendVisualM() {}

    public BlendVisualM(int slot, int mixMode) {
        // Source for the slot has no bytes; only the mix mode is given.
        native_setData(slot, (byte[]) null);
        setMixMode(mixMode);
        setMixParam(0);
    }

    public BlendVisualM(int mixMode, MGroup mixGroup) {
        // Rejects a null group and a group that already sits inside another group. The group's
        // timeline and this object's duration and offsets are reset to 0.
        if (mixGroup == null) {
            throw new NullPointerException("Blend mix group  is null");
        } else if (mixGroup.getGroup() != null) {
            throw new IllegalArgumentException("Blend mix group can`t be child group.");
        } else {
            setOriginalDuration(0);
            setOffsetHigh(0);
            setOffsetLow(0);
            setMixMode(mixMode);
            setMixParam(0);
            setTag((String) null);
            this.picture = new ImageObject();
            this.picture.setTag("Main_Picture");
            this.group = mixGroup;
            this.group.setTimeline(0, 0);
            // Links the native handles of the picture at index 1 and the group at index 2. release
            // writes 0 to the same indices.
            this.native_setArrayData(2, 1, this.picture == null ? 0L : this.picture
                    .m_lNativeHandle);
            this.native_setArrayData(2, 2, this.group != null ? this.group
                    .m_lNativeHandle : 0L);
        }
    }

    public BlendVisualM(String path, int duration, int width, int height) {
        this(path, duration, width, height, 2);
    }

    public BlendVisualM(String path, int duration, int width, int height, int mixMode) {
        this(path, duration, width, height, mixMode, null);
    }

    public BlendVisualM(String path, int duration, int width, int height, int mixMode, String mixPath) {
        setOriginalDuration(duration);
        setOffsetHigh(width);
        setOffsetLow(height);
        setMixMode(mixMode);
        setMixParam(0);
        setTag(path);
        // Without a path, a placeholder ImageObject tagged Main_Picture stands in for the main
        // source.
        if (path == null) {
            this.picture = new ImageObject();
            this.picture.setTag("Main_Picture");
        }
        // Modes 4 and 5 need a second source. mixPath is preferred; otherwise path is reused and
        // mix param 1 is set, which setMixParam applies only in mode 4.
        if (mixMode == 4 || mixMode == 5) {
            if (mixPath != null) {
                setPathEntry(1, 0L, mixPath);
            } else if (path != null) {
                setPathEntry(1, 0L, path);
                setMixParam(1);
            } else {
                throw new IllegalArgumentException("Mix media path invalid.");
            }
        } else if (path == null && mixPath == null) {
            throw new IllegalArgumentException("Mix media path invalid.");
        }
    }

    public BlendVisualM(BlendVisualM blendVisualM) {
        super(blendVisualM);
    }

    private void setMixMode(int mode) {
        // Keeps the high 32 bits, which hold the parameter, and replaces the low 32 with the mode,
        // e.g. 0x100000004 with mode 5 becomes 0x100000005.
        setArrayValue(6, (getArrayValue(6) & -4294967296L) | mode);
    }

    @Override
    protected int type() {
        setHashCode(hashCode());
        return 6;
    }

    @Override
    @Deprecated
    public VisualM setBlendParameters(BlendParameters blendParameters) {
        return this;
    }

    @Override
    public void setOriginalDuration(int duration) {
        super.setOriginalDuration(duration);
    }

    @Override
    public void setEffect(int time, EffectParams params, boolean effectCleared) {
        super.setEffect(time, params, effectCleared);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        if (parcel.readByte() == 1) {
            this.picture = parcel.readParcelable(ImageObject.class.getClassLoader());
        }
        if (parcel.readByte() == 1) {
            this.group = parcel.readParcelable(MGroup.class.getClassLoader());
        }
    }

    @Override
    public boolean setTimeline(int start, int end) {
        // Throws only when both ends are positive and end comes before start, e.g. 500..200 throws
        // while 0..200 and 500..0 go to super.
        if (end > 0 && start > 0 && end - start < 0) {
            throw new IllegalArgumentException("Timeline range invalid!");
        }
        return super.setTimeline(start, end);
    }

    public boolean setPictureFrame(int time, VisualM.EffectParams effectParams) {
        // Needs a picture, which only the null-path constructor, the group constructor or the
        // parcel provide. The picture is disabled before the effect is applied.
        if (this.picture == null) {
            return false;
        }
        this.picture.setEnabled(false);
        this.picture.setEffect(time, effectParams);
        return true;
    }

    public void setFlagEnabled16(boolean enabled) {
        if (enabled) {
            setFlags(16L);
        } else {
            clearFlags(16L);
        }
    }

    @Override
    public void release() {
        this.picture = null;
        this.group = null;
        this.native_setArrayData(2, 1, 0L);
        this.native_setArrayData(2, 2, 0L);
        super.release();
    }

    public int getMixMode() {
        // The int cast keeps the low 32 bits, which drops the mix parameter.
        return (int) getArrayValue(6);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public M copy() {
        return new BlendVisualM(this);
    }

    public void setMixParam(int param) {
        if (getMixMode() == 4) {
            // Replaces only the high 32 bits, e.g. param 1 in mode 4 gives 0x100000004.
            setArrayValue(6, (getArrayValue(6) & 0xffffffffL) | (((long) param) << 32));
        }
    }

    public void setColorKey(int color) {
        // Only mode 8 takes a color key. The key is passed both as the params value and under
        // "colorKey".
        if (getMixMode() == 8) {
            setEffect(0, new VisualM.EffectParams(color).put("colorKey", color));
        }
    }

    @Override
    public boolean setClipRange(int startTime, int endTime) {
        // Mode 65536 rejects any clip range before super is reached.
        if (getMixMode() == 65536) {
            throw new IllegalArgumentException("Not supported!");
        }
        return super.setClipRange(startTime, endTime);
    }

    public static final Parcelable.Creator<BlendVisualM> CREATOR = new Parcelable.Creator<BlendVisualM>() {
        @Override
        public BlendVisualM createFromParcel(Parcel parcel) {
            BlendVisualM blendVisualM = new BlendVisualM();
            blendVisualM.readFromParcel(parcel);
            return blendVisualM;
        }

        @Override
        public BlendVisualM[] newArray(int size) {
            return new BlendVisualM[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Presence bytes let readFromParcel skip an absent picture or group.
        if (this.picture != null) {
            parcel.writeByte((byte) 1);
            parcel.writeParcelable(this.picture, flags);
        } else {
            parcel.writeByte((byte) 0);
        }
        if (this.group != null) {
            parcel.writeByte((byte) 1);
            parcel.writeParcelable(this.group, flags);
            return;
        }
        parcel.writeByte((byte) 0);
    }
}
