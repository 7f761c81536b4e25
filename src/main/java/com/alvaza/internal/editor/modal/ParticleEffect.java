package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;

/**
 * A visual item whose content is a byte array in native data slot 0. Timeline attachment, clip
 * range, effect params and dropParams all throw RuntimeException.
 */
public final class ParticleEffect extends VisualM {
    private Rect bounds = new Rect();

    protected ParticleEffect() {
    }

    private ParticleEffect(Parcel in) {
        readFromParcel(in);
    }

    public ParticleEffect(ParticleEffect other) {
        super(other);
    }

    @Override
    protected int type() {
        // Side effect: the hash code is reset from hashCode(). Type is 9.
        setHashCode(hashCode());
        return 9;
    }

    /**
     * Size and editor are ignored. Children, layout and base size are never touched.
     */
    @Override
    public void onSizeChanged(int w, int h, EnhanceVideoEditor editor) {
        // do nothing
    }

    /**
     * @throws RuntimeException always, not supported.
     */
    @Override
    public void setEffect(int t, EffectParams params, boolean preview) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void setEffect(int t, EffectParams params) {
        throw new RuntimeException("Not support!");
    }

    @Override
    protected void readFromParcel(final Parcel in) {
        super.readFromParcel(in);

        // Follows the super fields, in the same order writeToParcel uses. The array goes straight
        // into native data slot 0.
        byte[] data = in.createByteArray();
        native_setData(0, data);
    }

    /**
     * A particle effect can not be attached to a timeline slot.
     *
     * @throws RuntimeException always
     */
    @Override
    public void setSlot(TimelineSlot host, int offsetStart, int offsetEnd) {
        throw new RuntimeException("Not support!");
    }

    /**
     * Unsupported for particle effects.
     *
     * @throws RuntimeException always
     */
    @Override
    public void dropParams(int forwardChange) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public M copy() {
        return new ParticleEffect(this);
    }

    /**
     * particle effect does not support clip range.
     *
     * @param offsetStart start offset
     * @param duration    duration
     * @throws RuntimeException always
     */
    @Override
    public boolean setClipRange(int offsetStart, int duration) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // Slot 0 is written last so readFromParcel can read it after the super fields.
        out.writeByteArray(native_getByteArray(0));
    }

    public static final Creator<ParticleEffect> CREATOR = new Creator<ParticleEffect>() {
        @Override
        public ParticleEffect createFromParcel(final Parcel in) {
            return new ParticleEffect(in);
        }

        @Override
        public ParticleEffect[] newArray(final int size) {
            return new ParticleEffect[size];
        }
    };
}
