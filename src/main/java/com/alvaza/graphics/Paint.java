/*
 * Wraps a native paint object, reached through the pointer mNativePtr, and mirrors part of its
 * state in Java fields. Colour, flags, stroke and style settings have no Java fields and are read
 * and written only through native calls. The filters, path effect and transfer mode are kept as
 * Java references, each pushed to the native side as soon as it is set. The shader is the
 * exception: setShader only stores the reference, and getNativeInstance pushes it to the native
 * object the next time the pointer is handed out. Copying and resetting update the Java and native
 * sides together, and finalize frees the native object.
 */
package com.alvaza.graphics;

public class Paint {

    /**
     * Bit flags combined with | and passed to setFlags; isAntiAlias, isDither and isFilterBitmap
     * each test one bit of getFlags.
     */
    public static final int ANTI_ALIAS_FLAG = 0x0001;
    public static final int FILTER_BITMAP_FLAG = 0x0002;
    public static final int DITHER_FLAG = 0x0004;
    public static final int AUTO_HINTING_TEXT_FLAG = 0x0800;

    /**
     * The constructors and reset OR this bit in, so getFlags on a new or reset paint includes
     * 0x0400 even when the caller asked for no flags.
     */
    public static final int EMBEDDED_BITMAP_TEXT_FLAG = 0x0400;
    public static final int VERTICAL_TEXT_FLAG = 0x1000;

    public static final int CURSOR_AFTER = 0;

    public static final int CURSOR_AT = 4;

    public static final int CURSOR_AT_OR_AFTER = 1;
    public static final int CURSOR_AT_OR_BEFORE = 3;
    public static final int CURSOR_BEFORE = 2;
    public static final int BIDI_LTR = 0;
    public static final int BIDI_RTL = 1;
    public static final int BIDI_DEFAULT_LTR = 2;
    public static final int BIDI_DEFAULT_RTL = 3;
    public static final int BIDI_FORCE_LTR = 4;
    public static final int BIDI_FORCE_RTL = 5;
    public static final int HINTING_OFF = 0x0;
    public static final int HINTING_ON = 0x1;
    // lookup tables indexed by the native enum values
    static final Style[] styles = Style.values();
    /**
     * This lookup works only because each enum declares its constants in nativeInt order, so
     * ordinal equals native value: a native style of 1 maps to styles[1], STROKE. Reordering a
     * constant makes the getters return the wrong value, and a native value outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    static final Cap[] caps = Cap.values();

    static final Join[] joins = Join.values();

    static final Align[] aligns = Align.values();
    public final static int DIRECTION_LTR = 0;
    public final static int DIRECTION_RTL = 1;

    /**
     * Java copy of the shader; until getNativeInstance runs it can differ from what the native
     * paint holds.
     */
    private Shader shader;
    private ColorFilter colorFilter;
    private MaskFilter maskFilter;
    private PathEffect pathEffect;
    /**
     * Pointer to the native paint, created in the constructor and freed in finalize.
     */
    private long mNativePtr;
    /**
     * Shader pointer last pushed to the native paint, 0 for none; getNativeInstance compares
     * against it to skip repeated native_setShader calls.
     */
    private long mNativeShader = 0;

    private Xfermode xfermode;
    /**
     * compatScale and invCompatScale are kept reciprocal, and compatScaling is false exactly when
     * both are 1.
     */
    private boolean compatScaling;
    private float compatScale;
    private float invCompatScale;

    public Paint() {
        // Default flags are 0x0001 | 0x0002 = 0x0003; with the embedded-bitmap text bit added in
        // the next constructor they become 0x0403.
        this(ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG);
    }

    public Paint(int flags) {
        mNativePtr = native_init();
        // The embedded-bitmap text bit is forced on whatever flags the caller passes.
        setFlags(flags | EMBEDDED_BITMAP_TEXT_FLAG);

        this.invCompatScale = this.compatScale = 1.0f;
    }

    public Paint(Paint paint) {
        // Going through getNativeInstance pushes the source's pending shader first, so the native
        // copy agrees with the mNativeShader that copyFrom copies next.
        mNativePtr = native_initWithPaint(paint.getNativeInstance());
        copyFrom(paint);
    }

    /**
     * Copies references only, so both paints share the same filter, effect, shader and
     * transfer-mode objects.
     */
    private void copyFrom(Paint copy) {
        colorFilter = copy.colorFilter;
        maskFilter = copy.maskFilter;
        pathEffect = copy.pathEffect;

        shader = copy.shader;
        mNativeShader = copy.mNativeShader;

        xfermode = copy.xfermode;

        compatScaling = copy.compatScaling;
        compatScale = copy.compatScale;
        invCompatScale = copy.invCompatScale;
    }

    private native static void finalizer(long native_instance);

    private native static boolean native_getFillPath(long native_object,
                                                     long src, long dst);

    private native static void native_reset(long native_object);

    private native static void native_set(long native_dst, long native_src);

    private native static int native_getStyle(long native_object);

    private native static void native_setStyle(long native_object, int style);

    private native static int native_getStrokeCap(long native_object);

    private native static void native_setStrokeCap(long native_object,
                                                   int cap);

    private native static int native_getStrokeJoin(long native_object);

    private native static void native_setStrokeJoin(long native_object,
                                                    int join);

    private native static boolean native_hasShadowLayer(long native_object);

    private native static long native_init();

    private native static long native_initWithPaint(long paint);

    private native static long native_setColorFilter(long native_object,
                                                     long filter);

    private native static long native_setMaskFilter(long native_object,
                                                    long maskfilter);

    private native static long native_setPathEffect(long native_object,
                                                    long effect);

    private native static long native_setShader(long native_object, long shader);

    private native static void native_setShadowLayer(long native_object,
                                                     float radius, float dx, float dy, int color);

    private native static long native_setXfermode(long native_object,
                                                  long xfermode);

    private native static long native_setRasterizer(long native_object,
                                                    long rasterizer);

    // Syncs the native shader with the current Java shader before handing out the pointer.
    long getNativeInstance() {
        // A null shader maps to 0, the value the constructor and reset leave in mNativeShader, so
        // clearing the shader makes a native call only if a shader was pushed before.
        long newNativeShader = shader == null ? 0 : shader.getNativeInstance();
        if (newNativeShader != mNativeShader) {
            mNativeShader = newNativeShader;
            native_setShader(mNativePtr, mNativeShader);
        }
        return mNativePtr;
    }

    public void clearShadowLayer() {
        // Delegates to setShadowLayer with radius, offsets and colour all zero.
        setShadowLayer(0, 0, 0, 0);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Frees the native paint; super.finalize still runs if this throws.
            finalizer(mNativePtr);
        } finally {
            super.finalize();
        }
    }

    public native int getAlpha();

    public native int getColor();

    public ColorFilter getColorFilter() {
        return colorFilter;
    }

    public boolean getFillPath(Path src, Path dst) {
        return native_getFillPath(mNativePtr, src.getNativeInstance(), dst.getNativeInstance());
    }

    public native int getFlags();

    public native int getHinting();

    public MaskFilter getMaskFilter() {
        return maskFilter;
    }

    public PathEffect getPathEffect() {
        return pathEffect;
    }

    public Shader getShader() {
        return shader;
    }

    public Cap getStrokeCap() {
        // The native cap value is used directly as an index into caps, as described at the lookup
        // tables.
        return caps[native_getStrokeCap(mNativePtr)];
    }

    public Join getStrokeJoin() {
        return joins[native_getStrokeJoin(mNativePtr)];
    }

    public native float getStrokeMiter();

    public native float getStrokeWidth();

    public Style getStyle() {
        return styles[native_getStyle(mNativePtr)];
    }

    public Xfermode getXfermode() {
        return xfermode;
    }

    public boolean hasShadowLayer() {
        return native_hasShadowLayer(mNativePtr);
    }

    public final boolean isAntiAlias() {
        return (getFlags() & ANTI_ALIAS_FLAG) != 0;
    }

    public final boolean isDither() {
        return (getFlags() & DITHER_FLAG) != 0;
    }

    public final boolean isFilterBitmap() {
        return (getFlags() & FILTER_BITMAP_FLAG) != 0;
    }

    public void merge(Paint paint) {
        // Merging a paint into itself, or merging null, does nothing.
        if (this == paint || paint == null) {
            return;
        }

        // Only non-null components of the other paint override this one; a null there never clears
        // a value here, and colour, flags, style and stroke settings are not merged.
        if (paint.getColorFilter() != null) {
            setColorFilter(paint.getColorFilter());
        }

        if (paint.getMaskFilter() != null) {
            setMaskFilter(paint.getMaskFilter());
        }

        if (paint.getPathEffect() != null) {
            setPathEffect(paint.getPathEffect());
        }

        if (paint.getShader() != null) {
            // Through setShader this only records the shader; it reaches the native paint at the
            // next getNativeInstance.
            setShader(paint.getShader());
        }

        if (paint.getXfermode() != null) {
            setXfermode(paint.getXfermode());
        }
    }

    public void reset() {
        native_reset(mNativePtr);
        // After reset the flags equal 0x0400, the same as a paint built with new Paint(0).
        setFlags(EMBEDDED_BITMAP_TEXT_FLAG);
        colorFilter = null;
        maskFilter = null;
        pathEffect = null;
        shader = null;
        // Zeroed together with shader so the next getNativeInstance sees 0 on both sides and makes
        // no native call.
        mNativeShader = 0;
        xfermode = null;
        compatScaling = false;
        compatScale = 1.0f;
        invCompatScale = 1.0f;
    }

    public void set(Paint src) {
        // Copies the native state first, then the Java references; setting a paint from itself
        // does nothing.
        if (this != src) {
            native_set(mNativePtr, src.mNativePtr);
            copyFrom(src);
        }
    }

    public void setARGB(int a, int r, int g, int b) {
        // Packs the components as 0xAARRGGBB, so setARGB(255, 16, 32, 64) gives 0xFF102040.
        // Nothing masks the inputs, so each must already be in 0..255 or its bits overlap the next
        // channel.
        setColor(a << 24 | r << 16 | g << 8 | b);
    }

    public native void setAlpha(int a);

    public native void setAntiAlias(boolean aa);

    public native void setColor(int color);

    public ColorFilter setColorFilter(ColorFilter filter) {
        // A null filter is sent as pointer 0; the reference is stored after the native call and
        // returned for chaining.
        long filterNative = 0;
        if (filter != null) {
            filterNative = filter.nativePtr;
        }
        native_setColorFilter(mNativePtr, filterNative);
        colorFilter = filter;
        return filter;
    }

    public void setCompatibilityScaling(float factor) {
        // Only exactly 1.0 turns scaling off; a factor of 2 stores compatScale 2 and
        // invCompatScale 0.5.
        if (factor == 1.0) {
            compatScaling = false;
            invCompatScale = 1.0f;
            compatScale = 1.0f;
        } else {
            compatScaling = true;
            compatScale = factor;
            invCompatScale = 1.0f / factor;
        }
    }

    public native void setDither(boolean dither);

    public native void setFilterBitmap(boolean filter);

    public native void setFlags(int flags);

    public native void setHinting(int mode);

    public MaskFilter setMaskFilter(MaskFilter maskfilter) {
        // Same pattern as setColorFilter: the filter's pointer or 0, then the Java reference.
        long maskfilterNative = 0;
        if (maskfilter != null) {
            maskfilterNative = maskfilter.nativePtr;
        }
        native_setMaskFilter(mNativePtr, maskfilterNative);
        maskFilter = maskfilter;
        return maskfilter;
    }

    public PathEffect setPathEffect(PathEffect effect) {
        long effectNative = 0;
        if (effect != null) {
            effectNative = effect.nativePtr;
        }
        native_setPathEffect(mNativePtr, effectNative);
        pathEffect = effect;
        return effect;
    }

    public Shader setShader(Shader shader) {
        // Unlike the other setters this makes no native call; getNativeInstance pushes the shader
        // later.
        this.shader = shader;
        return shader;
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        native_setShadowLayer(mNativePtr, radius, dx, dy, color);
    }

    public void setStrokeCap(Cap cap) {
        // Passes nativeInt, the number getStrokeCap later uses as an index into caps; a null cap
        // throws NullPointerException.
        native_setStrokeCap(mNativePtr, cap.nativeInt);
    }

    public void setStrokeJoin(Join join) {
        native_setStrokeJoin(mNativePtr, join.nativeInt);
    }

    public native void setStrokeMiter(float miter);

    public native void setStrokeWidth(float width);

    public void setStyle(Style style) {
        native_setStyle(mNativePtr, style.nativeInt);
    }

    public Xfermode setXfermode(Xfermode xfermode) {
        long xfermodeNative = 0;
        if (xfermode != null) {
            xfermodeNative = xfermode.nativePtr;
        }
        native_setXfermode(mNativePtr, xfermodeNative);
        this.xfermode = xfermode;
        return xfermode;
    }

    /**
     * Align specifies the horizontal alignment of text.
     */
    public enum Align {
        LEFT(0), CENTER(1), RIGHT(2);

        final int nativeInt;

        Align(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Join specifies the treatment where lines and path segments join.
     */
    public enum Join {
        MITER(0), ROUND(1), BEVEL(2);

        final int nativeInt;

        Join(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Cap specifies the treatment for the beginning and ending of stroked lines
     * and paths.
     */
    public enum Cap {
        BUTT(0), ROUND(1), SQUARE(2);

        final int nativeInt;

        Cap(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

    /**
     * Style specifies if the primitive being drawn is filled, stroked, or
     * both.
     */
    public enum Style {
        FILL(0), STROKE(1), FILL_AND_STROKE(2);

        final int nativeInt;

        Style(int nativeInt) {
            this.nativeInt = nativeInt;
        }
    }

}
