package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.models.BlendParameters;

/**
 * 融合特效
 */
public class BlendVisualM extends VisualM {
    /**
     * Set only by the group constructor, the path constructor when its path is null, or
     * readFromParcel.
     */
    private ImageObject picture;
    private MGroup group;

    private BlendVisualM() {}

    public BlendVisualM(int i, int i2) {
        // Source for slot i has no bytes; only the mix mode is given.
        native_setData(i, (byte[]) null);
        setMixMode(i2);
        setMixParam(0);
    }

    public BlendVisualM(int i, MGroup mGroup) {
        // The group must be top-level; its timeline is reset, and its native handle goes into
        // array 2 at index 2, with the picture at index 1.
        if (mGroup == null) {
            throw new NullPointerException("Blend mix group  is null");
        } else if (mGroup.getGroup() != null) {
            throw new IllegalArgumentException("Blend mix group can`t be child group.");
        } else {
            setOriginalDuration(0);
            setOffsetHigh(0);
            setOffsetLow(0);
            setMixMode(i);
            setMixParam(0);
            setTag((String) null);
            this.picture = new ImageObject();
            this.picture.setTag("Main_Picture");
            this.group = mGroup;
            this.group.setTimeline(0, 0);
            this.native_setArrayData(2, 1, this.picture == null ? 0L : this.picture
                    .m_lNativeHandle);
            this.native_setArrayData(2, 2, this.group != null ? this.group
                    .m_lNativeHandle : 0L);
        }
    }

    public BlendVisualM(String str, int i, int i2, int i3) {
        this(str, i, i2, i3, 2);
    }

    public BlendVisualM(String str, int i, int i2, int i3, int i4) {
        this(str, i, i2, i3, i4, null);
    }

    public BlendVisualM(String str, int i, int i2, int i3, int i4, String str2) {
        setOriginalDuration(i);
        setOffsetHigh(i2);
        setOffsetLow(i3);
        setMixMode(i4);
        setMixParam(0);
        setTag(str);
        if (str == null) {
            this.picture = new ImageObject();
            this.picture.setTag("Main_Picture");
        }
        // Modes 4 and 5 need a second source. str2 is preferred; otherwise str is reused and mix
        // param 1 is set, which setMixParam applies only in mode 4.
        if (i4 == 4 || i4 == 5) {
            if (str2 != null) {
                setPathEntry(1, 0L, str2);
            } else if (str != null) {
                setPathEntry(1, 0L, str);
                setMixParam(1);
            } else {
                throw new IllegalArgumentException("Mix media path invalid.");
            }
        } else if (str == null && str2 == null) {
            throw new IllegalArgumentException("Mix media path invalid.");
        }
    }

    /**
     * Only state handled by the superclass is copied; picture and group stay null in the copy.
     */
    public BlendVisualM(BlendVisualM blendVisualM) {
        super(blendVisualM);
    }

    private void setMixMode(int i) {
        // The mode is the low 32 bits of param 6; the high 32 bits, which hold the mix param, are
        // kept.
        setArrayValue(6, (getArrayValue(6) & -4294967296L) | ((long) i));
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
    public void setOriginalDuration(int i) {
        super.setOriginalDuration(i);
    }

    @Override
    public void setEffect(int i, EffectParams effectParams, boolean z) {
        super.setEffect(i, effectParams, z);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        if (parcel.readByte() == (byte) 1) {
            this.picture = (ImageObject) parcel.readParcelable(ImageObject.class.getClassLoader());
        }
        if (parcel.readByte() == (byte) 1) {
            this.group = (MGroup) parcel.readParcelable(MGroup.class.getClassLoader());
        }
    }

    @Override
    public boolean setTimeline(int i, int i2) {
        // Rejects only when both ends are positive and the end comes before the start; 0 leaves
        // that end open.
        if (i2 > 0 && i > 0 && i2 - i < 0) {
            throw new IllegalArgumentException("Timeline range invalid!");
        }
        return super.setTimeline(i, i2);
    }

    /**
     * Returns false when no picture exists. Otherwise the picture is disabled before its effect is
     * set.
     */
    public boolean setPictureFrame(int i, VisualM.EffectParams effectParams) {
        if (this.picture == null) {
            return false;
        }
        this.picture.setEnabled(false);
        this.picture.setEffect(i, effectParams);
        return true;
    }

    public void setFlagEnabled16(boolean z) {
        if (z) {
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
        // The cast keeps only the low 32 bits, dropping the mix param.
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

    public void setMixParam(int i) {
        if (getMixMode() == 4) {
            // Only mode 4 stores it, in the high 32 bits; e.g. param 1 in mode 4 gives
            // 0x100000004.
            setArrayValue(6, (getArrayValue(6) & 0xffffffffL) | (((long) i) << 32));
        }
    }

    public void setColorKey(int i) {
        // Has effect only in mode 8.
        if (getMixMode() == 8) {
            setEffect(0, new VisualM.EffectParams(i).put("colorKey", i));
        }
    }

    @Override
    public boolean setClipRange(int i, int i2) {
        if (getMixMode() == 65536) {
            throw new IllegalArgumentException("Not supported!");
        }
        return super.setClipRange(i, i2);
    }

    public static final Parcelable.Creator<BlendVisualM> CREATOR = new Parcelable.Creator<BlendVisualM>() {
        @Override
        public BlendVisualM createFromParcel(Parcel parcel) {
            BlendVisualM blendVisualM = new BlendVisualM();
            blendVisualM.readFromParcel(parcel);
            return blendVisualM;
        }

        @Override
        public BlendVisualM[] newArray(int i) {
            return new BlendVisualM[i];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        if (this.picture != null) {
            parcel.writeByte((byte) 1);
            parcel.writeParcelable(this.picture, i);
        } else {
            parcel.writeByte((byte) 0);
        }
        if (this.group != null) {
            parcel.writeByte((byte) 1);
            parcel.writeParcelable(this.group, i);
            return;
        }
        parcel.writeByte((byte) 0);
    }
}
