/*
 * Converts a blend mode to and from bytes through ParcelWrapper: an int type code, an enabled
 * flag, then any parameters specific to the subclass. Each subclass fixes its type code in its
 * constructor, and unmarshall maps a stored code back to a new instance of the matching subclass.
 * Equality and hashing use only the type code and the enabled flag.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.utils.ParcelWrapper;

public abstract class BlendParameters {

    protected final int type;

    protected final boolean enabled;

    protected BlendParameters(int type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    /**
     * The wrapper is released in finally, so it is returned even if writeParams throws.
     */
    public byte[] marshall() {
        ParcelWrapper wrapper = null;
        try {
            wrapper = ParcelWrapper.obtain();
            wrapper.writeInt(type);
            wrapper.writeBoolean(enabled);
            writeParams(wrapper);
            return wrapper.toBytes();
        } finally {
            if (wrapper != null) {
                wrapper.release();
            }
        }
    }

    /**
     * Hook for subclasses to append their own fields after the common header; the base version
     * writes nothing, and readParams must read the same fields back in the same order.
     */
    protected void writeParams(ParcelWrapper wrapper) {

    }

    /**
     * Returns null for any type code not listed, which callers must handle. Each instance built
     * here comes from a constructor that passes enabled as true.
     */
    public static BlendParameters unmarshall(byte[] buffer, int offset, int len) {
        ParcelWrapper wrapper = null;
        try {
            wrapper = ParcelWrapper.obtain();
            wrapper.restore(buffer, offset, len);
            final int type = wrapper.readInt();
            // the enabled flag is read to advance the position but not used
            wrapper.readBoolean();

            switch (type) {
                case 9:
                    return new Darken();
                case 10:
                    return new Overlay();
                case 11:
                    return new Multiply();
                case 12:
                    return new Lighten();
                case 13:
                    return new HardLight();
                case 14:
                    return new SoftLight();
                case 15:
                    return new LinearBurn();
                case 16:
                    return new ColorBurn();
                case 17:
                    return new ColorDodge();
                // Code 2 falls through to 3, so both build a Screen, and type == 3 selects the
                // static variant; for example, code 3 gives Screen(true), whose super call stores
                // 3.
                case 2:

                case 3: {
                    return new Screen(type == 3).readParams(wrapper);
                }
                default:
                    break;
            }
        } finally {
            if (wrapper != null) {
                wrapper.release();
            }
        }
        return null;
    }

    /**
     * The base version consumes nothing and returns the same instance, so the chained call in
     * unmarshall returns the Screen itself.
     */
    protected BlendParameters readParams(ParcelWrapper wrapper) {

        return this;
    }

    /**
     * Two blends are equal when they have the same mode (type code) and enabled flag.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BlendParameters)) {
            return false;
        }
        BlendParameters other = (BlendParameters) o;
        return type == other.type && enabled == other.enabled;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping equal objects' hashes equal; for example,
        // type 10 with enabled true hashes to 311.
        return 31 * type + (enabled ? 1 : 0);
    }

    /**
     * The no-argument form is the non-static variant, with type code 2.
     */
    public static class Screen extends BlendParameters {

        public Screen() {
            this(false);
        }

        public Screen(boolean isStatic) {
            super(isStatic ? 3 : 2, true);
        }
    }

    public static class Darken extends BlendParameters {
        public Darken() {
            super(9, true);
        }
    }

    public static class Overlay extends BlendParameters {
        public Overlay() {
            super(10, true);
        }
    }

    public static class Multiply extends BlendParameters {
        public Multiply() {
            super(11, true);
        }
    }

    public static class Lighten extends BlendParameters {
        public Lighten() {
            super(12, true);
        }
    }

    public static class HardLight extends BlendParameters {
        public HardLight() {
            super(13, true);
        }
    }

    public static class SoftLight extends BlendParameters {
        public SoftLight() {
            super(14, true);
        }
    }

    public static class LinearBurn extends BlendParameters {
        public LinearBurn() {
            super(15, true);
        }
    }

    public static class ColorBurn extends BlendParameters {
        public ColorBurn() {
            super(16, true);
        }
    }

    public static class ColorDodge extends BlendParameters {
        public ColorDodge() {
            super(17, true);
        }
    }
}
