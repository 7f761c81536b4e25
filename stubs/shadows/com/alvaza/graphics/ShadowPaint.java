/*
 * Stand-in: the native engine's paint objects behind com.alvaza.graphics.Paint. Each pointer
 * names a plain record of the paint's settings; getters read back what setters stored.
 */
package com.alvaza.graphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(Paint.class)
public class ShadowPaint {
    private static final AtomicLong pointers = new AtomicLong();
    private static final Map<Long, State> paints = new ConcurrentHashMap<>();

    @RealObject
    private Paint realObject;

    /** Defaults as a new android.graphics.Paint has them. */
    private static final class State implements Cloneable {
        int flags;
        int color = 0xFF000000;
        int hinting;
        float strokeMiter = 4;
        float strokeWidth;
        int style;
        int cap;
        int join;
        float shadowRadius;
        long colorFilter, maskFilter, pathEffect, shader, xfermode, rasterizer;

        State copy() {
            try {
                return (State) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static State state(long ptr) {
        return paints.get(ptr);
    }

    private State state() {
        return state((Long) ReflectionHelpers.getField(realObject, "mNativePtr"));
    }

    @Implementation
    protected static long native_init() {
        long ptr = pointers.incrementAndGet();
        paints.put(ptr, new State());
        return ptr;
    }

    @Implementation
    protected static long native_initWithPaint(long paint) {
        long ptr = pointers.incrementAndGet();
        paints.put(ptr, state(paint).copy());
        return ptr;
    }

    @Implementation
    protected static void finalizer(long native_instance) {
        paints.remove(native_instance);
    }

    @Implementation
    protected static void native_reset(long native_object) {
        paints.put(native_object, new State());
    }

    @Implementation
    protected static void native_set(long native_dst, long native_src) {
        paints.put(native_dst, state(native_src).copy());
    }

    @Implementation
    protected static int native_getStyle(long native_object) {
        return state(native_object).style;
    }

    @Implementation
    protected static void native_setStyle(long native_object, int style) {
        state(native_object).style = style;
    }

    @Implementation
    protected static int native_getStrokeCap(long native_object) {
        return state(native_object).cap;
    }

    @Implementation
    protected static void native_setStrokeCap(long native_object, int cap) {
        state(native_object).cap = cap;
    }

    @Implementation
    protected static int native_getStrokeJoin(long native_object) {
        return state(native_object).join;
    }

    @Implementation
    protected static void native_setStrokeJoin(long native_object, int join) {
        state(native_object).join = join;
    }

    @Implementation
    protected static boolean native_hasShadowLayer(long native_object) {
        return state(native_object).shadowRadius > 0;
    }

    @Implementation
    protected static void native_setShadowLayer(long native_object, float radius, float dx, float dy, int color) {
        // Only the radius is kept, so the offset and colour handed in are dropped and nothing can
        // read them back, unlike android.graphics.Paint, which keeps all four values of the shadow
        // layer.
        state(native_object).shadowRadius = radius;
    }

    @Implementation
    protected static long native_setColorFilter(long native_object, long filter) {
        return state(native_object).colorFilter = filter;
    }

    @Implementation
    protected static long native_setMaskFilter(long native_object, long maskfilter) {
        return state(native_object).maskFilter = maskfilter;
    }

    @Implementation
    protected static long native_setPathEffect(long native_object, long effect) {
        return state(native_object).pathEffect = effect;
    }

    @Implementation
    protected static long native_setShader(long native_object, long shader) {
        return state(native_object).shader = shader;
    }

    @Implementation
    protected static long native_setXfermode(long native_object, long xfermode) {
        return state(native_object).xfermode = xfermode;
    }

    @Implementation
    protected static long native_setRasterizer(long native_object, long rasterizer) {
        return state(native_object).rasterizer = rasterizer;
    }

    /**
     * True when the path is to be filled: any fill style, or a stroke wider than a hairline.
     */
    @Implementation
    protected static boolean native_getFillPath(long native_object, long src, long dst) {
        State s = state(native_object);
        // The dst path is never written here, unlike android.graphics.Paint.getFillPath, which
        // puts the outline of src, stroked and with any path effect applied, into dst; only the
        // answer of filled versus hairline is imitated.
        return s.style != Paint.Style.STROKE.nativeInt || s.strokeWidth > 0;
    }

    @Implementation
    protected int getAlpha() {
        return state().color >>> 24;
    }

    @Implementation
    protected void setAlpha(int a) {
        State s = state();
        s.color = (s.color & 0xFFFFFF) | ((a & 0xFF) << 24);
    }

    @Implementation
    protected int getColor() {
        return state().color;
    }

    @Implementation
    protected void setColor(int color) {
        state().color = color;
    }

    @Implementation
    protected int getFlags() {
        return state().flags;
    }

    @Implementation
    protected void setFlags(int flags) {
        state().flags = flags;
    }

    @Implementation
    protected int getHinting() {
        return state().hinting;
    }

    @Implementation
    protected void setHinting(int mode) {
        state().hinting = mode;
    }

    @Implementation
    protected float getStrokeMiter() {
        return state().strokeMiter;
    }

    @Implementation
    protected void setStrokeMiter(float miter) {
        state().strokeMiter = miter;
    }

    @Implementation
    protected float getStrokeWidth() {
        return state().strokeWidth;
    }

    @Implementation
    protected void setStrokeWidth(float width) {
        state().strokeWidth = width;
    }

    @Implementation
    protected void setAntiAlias(boolean aa) {
        setFlag(Paint.ANTI_ALIAS_FLAG, aa);
    }

    @Implementation
    protected void setDither(boolean dither) {
        setFlag(Paint.DITHER_FLAG, dither);
    }

    @Implementation
    protected void setFilterBitmap(boolean filter) {
        setFlag(Paint.FILTER_BITMAP_FLAG, filter);
    }

    private void setFlag(int flag, boolean on) {
        State s = state();
        s.flags = on ? s.flags | flag : s.flags & ~flag;
    }
}
