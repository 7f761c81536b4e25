/*
 * Keeps the state of one visual media item and writes nearly every setting into numbered native
 * slots through native_setData and native_setArrayData, adding 1L to frameKeySet when the shown
 * frame changes. Effects go through EffectParams, which serialize into a ParcelWrapper container
 * held in slot 201, and the sequence list tracks the time values written there so finishUpdate can
 * put the first one into the low half of slot 4. Level, mode and pivot are written to slot 205 by
 * applyLevel, which refreshLevel re-runs after the animation placement or the show rectangle
 * changes. writeToParcel and readFromParcel carry other and pivot in the same order, after the
 * superclass data.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.utils.EditorUtils;
import com.alvaza.internal.editor.utils.Logger;
import com.alvaza.internal.editor.utils.ParcelWrapper;
import com.alvaza.models.BlendParameters;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class VisualM extends M implements Transformable, EffectHost {

    // effects at or above this time level are written after a separate adjustment entry
    private static final int EFFECT_LEVEL_BASE = 0x200;

    /**
     * Set to true only by setMediaPath when it falls back to the storage path; after that setOther
     * does nothing, storeRects writes empty rects, and the Rect form of setShowRectangle returns
     * early unless the feature check passes.
     */
    protected boolean fromExternal;

    /**
     * Compared by reference in setBlendParameters, so passing the same instance again writes
     * nothing and marks nothing.
     */
    private BlendParameters mBlendParameters;
    /**
     * Placement from the last setAnimation call, or null when only an ease was given; when set,
     * applyLevel passes the pivot through its computePlacement.
     */
    private Placement interpolator;
    /**
     * Level, mode and pivot hold the raw values last given to applyLevel, so refreshLevel can
     * re-send them without the caller.
     */
    private int level;
    private int mode;
    private PointF pivot;
    /**
     * Parent group; its native handle sits at index 0 of array 2, and release removes this object
     * from it.
     */
    private MGroup group;
    /**
     * Mirrored into array value 1 by setOther and written to the parcel; getDisAspectRatio uses
     * the content rect only while this is 0.
     */
    private int other = 1;
    /**
     * Read only by encodeParams: a cleared effect at or above the level base still writes a time
     * entry only while this is true.
     */
    private boolean enabled = true;
    /**
     * Time values written into the effect container, in order; encodeParams empties it on a
     * cleared effect, finishUpdate reads its first and last entries.
     */
    private List<Integer> sequence = new ArrayList<Integer>();

    public VisualM() {
        super();

        // A null group writes handle 0, and a null path skips the fallback in setMediaPath.
        setGroup(null);
        setMediaPath((String) null);
        setFlagEnabled(true, false);

        // Pushes the default value 1 into array value 1.
        setOther(getOther());

        // No placement exists yet, so the centre pivot is written unchanged; notify is false, so
        // frameKeySet is left alone.
        applyLevel(0, 0, new PointF(0.5f, 0.5f), false);
        setActive(false);
        setArrayValue(2, 0L);
        setArrayValue(3, 0L);
        setArrayValue(4, 0L);
        setArrayValue(5, 0L);
        // Must come before setFloatParam, which writes only while flag 256 is set.
        setFlag256(true);
        setFloatParam(65547, 0.45f);
    }

    public VisualM(M obj) {
        super(obj);
        // The field initializer runs after super(obj) returns, so getOther gives 1 here and that 1
        // is written to array value 1, not a value taken from obj.
        setOther(getOther());
    }

    /**
     * Flag bit 64 is changed only when its state differs from the requested one; the second
     * argument is not read.
     */
    private VisualM setFlagEnabled(boolean enabled, boolean unused) {
        if (isFlagEnabled() != enabled) {
            if (enabled) {
                setFlags(64L);
            } else {
                clearFlags(64L);
            }
        }
        return this;
    }

    public Rect getCropRect() {
        // Slot 16 holds the crop as a packed long, written by storeRects; 0 is written there for
        // no crop.
        return decodeRect(native_getLong(16));
    }

    public VisualM setFlag16384(boolean val) {
        if (val) {
            setFlags(16384L);
        } else {
            clearFlags(16384L);
        }
        return this;
    }

    /**
     * Width goes to the high offset and height to the low one, which getBaseWidth and
     * getBaseHeight read back.
     */
    public void setParams(int width, int height) {
        setOffsetHigh(width);
        setOffsetLow(height);
    }

    public void setFlag512(boolean value) {
        if (value) {
            setFlags(512L);
        } else {
            clearFlags(512L);
        }
    }

    public int getRotation() {
        // Holds a multiple of 90 in the low 32 bits, as written by setRotation.
        return native_getInteger(20);
    }

    public VisualM setFlagEnabled(boolean enabled) {
        return setFlagEnabled(enabled, true);
    }

    /**
     * Changes only the field; it takes effect on the next cleared effect with a time at or above
     * the level base.
     */
    public VisualM setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    protected void setData(int forwardChange, byte[] params) {
        // Sets flag 2048, then stores forwardChange as four little-endian bytes in slot 0; for
        // example 1 becomes the bytes 1, 0, 0, 0.
        setFlags(2048L);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        ((Buffer) buffer.order(ByteOrder.LITTLE_ENDIAN)).rewind();
        buffer.putInt(forwardChange);
        native_setData(0, buffer.array());
        // Null or empty params leave slot 1 as it was.
        if (params != null && params.length > 0) {
            native_setData(1, params);
        }
    }

    int getTransitionOut() {
        return native_getInteger(11);
    }

    int getTransitionIn() {
        return native_getInteger(12);
    }

    void setTransitionOut(TransitionM transition) {
        // Slot 11 holds the outgoing transition and slot 12 the incoming one, each by the
        // transition's hash code.
        native_setData(11, transition.getHashCode());
    }

    void setTransitionIn(TransitionM transition) {
        native_setData(12, transition.getHashCode());
    }

    private void setAnimation(AnimationType type, Interpolator ease, Placement placement) {
        // With no ease, the placement's own interpolator is used, and LINER when both are missing.
        if (ease == null && placement != null) {
            ease = placement.getInterpolator();
        }
        // The animation type ordinal fills the low bits and the ease ordinal the high 32 bits;
        // ZOOM_IN with DECELERATE gives 0x0000000300000002, and getAnimationType reads back the
        // low 16 bits.
        long easeBits = (long) (ease == null ? Interpolator.LINER : ease).ordinal() << 32;
        native_setData(13, type.ordinal() | easeBits);
        if (placement != null) {
            native_setData(203, placement.serialize());
        }
        // A null placement leaves slot 203 as it was but still clears this field, so applyLevel
        // stops adjusting the pivot.
        interpolator = placement;
        frameKeySet.add(1L);

        // Re-sends slot 205 so the pivot reflects the new placement.
        refreshLevel();
    }

    private void refreshLevel() {
        applyLevel(level, mode, pivot, false);
    }

    /**
     * Read-modify-write of the container in slot 201: a cleared effect starts from an empty
     * wrapper, otherwise the old bytes are loaded so new entries are appended. The finally block
     * writes the wrapper back even if encoding throws, and the wrapper must not be used after
     * release.
     */
    private int updateParams(int time, EffectParams params, boolean effectCleared) {
        ParcelWrapper wrapper = ParcelWrapper.obtain();
        try {
            if (effectCleared) {
                native_setData(201, null);
            } else {
                byte[] previousContainer = native_getByteArray(201);
                if (previousContainer != null && previousContainer.length > 0) {
                    wrapper.unmarshall(previousContainer, 0, previousContainer.length);
                }
            }
            return encodeParams(time, params, wrapper, effectCleared, false);
        } finally {
            native_setData(201, wrapper.toBytes());
            wrapper.release();
        }
    }

    /**
     * Appends entries of an optional time int followed by a serialized EffectParams, and returns
     * time, or 0 when a cleared effect at or above the level base is split. Example, cleared at
     * 0x300 with enabled true: the inner call at time 0 writes no time and only the adjustment
     * keys, then 0x300 is written and added to sequence, the adjustment keys are removed from
     * params, params are written, and 0 is returned. A cleared effect below 0x200 writes no time
     * entry and returns its time.
     */
    protected int encodeParams(int time, EffectParams params, ParcelWrapper wrapper,
                               boolean effectCleared, boolean ignoreSharpen) {
        int result = time;
        if (effectCleared) {
            sequence.clear();
        }
        // a cleared low-level effect writes no time entry
        if (!effectCleared || (enabled && time >= EFFECT_LEVEL_BASE)) {
            if (effectCleared) {
                EffectParams tmp = null;
                if (params != null) {
                    // Copies so the adjustments-only filtering does not touch the caller's keys;
                    // the copy shares the keyframe objects.
                    tmp = params.copy();
                    tmp.keepAdjustments();
                }
                encodeParams(0, tmp, wrapper, true, false);
                result = 0;
            }
            // Negative times are written, and added to sequence, as 0.
            if (time < 0) {
                time = 0;
            }
            wrapper.writeInt(time);
            sequence.add(time);
        }
        if (params == null) {
            params = new EffectParams();
        }

        // This removes keys from the caller's params object, not a copy.
        if (time > EFFECT_LEVEL_BASE) {
            params.removeAdjustments();
        }
        params.write(wrapper);

        // A missing sharpen key reads as negative infinity and fails this test. The extra entry
        // uses time 65555 and carries sharpen under "default"; ignoreSharpen stops it from adding
        // another entry.
        if (time < EFFECT_LEVEL_BASE && !ignoreSharpen && params.getFloat("sharpen") > 0.0f) {
            encodeParams(65555, new EffectParams(params.getFloat("sharpen")), wrapper, false, true);
        }

        return result;
    }

    /**
     * One animated value: write emits start, end, then the interpolator ordinal, with 0 (LINER)
     * when none is set.
     */
    private static class Keyframe<T> {
        private Interpolator interpolator;
        private T start;
        private T end;

        Keyframe(T start, T end, Interpolator interpolator) {
            this.interpolator = interpolator;
            this.start = start;
            this.end = end;
        }

        public T getStart() {
            return start;
        }

        public void write(ParcelWrapper wrapper) {
            wrapper.writeObject(start);
            wrapper.writeObject(end);
            wrapper.writeInt(interpolator != null ? interpolator.ordinal() : 0);
        }
    }

    /**
     * Named keyframes and string values plus a header of kind, version and frame range. write lays
     * out kind, version, startFrame, endFrame, the keyframe count, each key with its keyframe,
     * then the filter path.
     */
    public static final class EffectParams {
        /**
         * HashMap iteration decides the order in which keyframes are written.
         */
        private HashMap<String, Keyframe<?>> keyframes = new HashMap<String, Keyframe<?>>();
        private HashMap<String, String> strings = new HashMap<String, String>();
        private int startFrame;
        private int endFrame;
        private int kind;
        private int version;

        public EffectParams() {
            // -1 fails the value >= 0 test, so this builds params with no keyframes.
            this(-1.0f);
        }

        public EffectParams(float value) {
            this(value, value, Interpolator.LINER);
        }

        public EffectParams(float value, float end, Interpolator interpolator) {
            // Negative and NaN values store nothing, as NaN >= 0 is false.
            if (value >= 0) {
                put(value, end, interpolator);
            }
        }

        public EffectParams(int value) {
            this(value, value);
        }

        public EffectParams(int start, int end) {
            put("default", start, end);
        }

        public EffectParams(RectF start) {
            put("default", start);
        }

        /**
         * The maps are new but the keyframe objects are shared; since the filters below replace
         * the map rather than edit it, filtering a copy leaves the original's keys intact.
         */
        public EffectParams(EffectParams params) {
            this();
            keyframes.putAll(params.keyframes);
            strings.putAll(params.strings);
            startFrame = params.startFrame;
            endFrame = params.endFrame;
            kind = params.kind;
            version = params.version;
        }

        /**
         * Reads only a FloatKeyframe's start; a missing key or another keyframe type gives
         * negative infinity.
         */
        private float getFloat(String key) {
            if (keyframes.containsKey(key) && keyframes.get(key) instanceof FloatKeyframe) {
                return ((FloatKeyframe) keyframes.get(key)).getStart().floatValue();
            }
            return Float.NEGATIVE_INFINITY;
        }

        /**
         * Returns the value of the first key present, in this fixed order, or null when none is
         * present; a key stored with a null value also gives null.
         */
        private String getFilterPath() {
            String key = "";
            if (strings.containsKey("acvfitlerpath")) {
                key = "acvfitlerpath";
            } else if (strings.containsKey("lookupfilterpath")) {
                key = "lookupfilterpath";
            } else if (strings.containsKey("path_resource")) {
                key = "path_resource";
            } else if (strings.containsKey("stringshader")) {
                key = "stringshader";
            } else {
                return null;
            }
            return strings.get(key);
        }

        public EffectParams put(float current) {
            return put(current, current, Interpolator.LINER);
        }

        public EffectParams put(float start, float end, Interpolator interpolator) {
            return put("default", start, end, interpolator);
        }

        public EffectParams setFrames(int start, int end) {
            startFrame = start;
            endFrame = end;
            return this;
        }

        public EffectParams put(String key, float from) {
            return put(key, from, from, Interpolator.LINER);
        }

        public EffectParams put(String key, float from, float to) {
            return put(key, from, to, Interpolator.LINER);
        }

        public EffectParams put(String key, float from, float to, Interpolator interpolator) {
            // A NaN start stores nothing; a NaN end is replaced by the start, so put("x", 0.3f,
            // NaN) stores 0.3 to 0.3.
            if (!Float.isNaN(from)) {
                keyframes.put(key, new FloatKeyframe(from, Float.isNaN(to) ? from : to, interpolator));
            }
            return this;
        }

        public EffectParams put(String key, int from) {
            return put(key, from, from, Interpolator.LINER);
        }

        public EffectParams put(String key, int start, int end) {
            return put(key, start, end, Interpolator.LINER);
        }

        public EffectParams put(String key, int start, int end, Interpolator interpolator) {
            keyframes.put(key, new IntKeyframe(start, end, interpolator));
            return this;
        }

        public EffectParams put(String key, Point position) {
            // The end point is null for this single-point form.
            return put(key, position, null, Interpolator.LINER);
        }

        public EffectParams put(String key, Point position, Point to, Interpolator interpolator) {
            keyframes.put(key, new PointKeyframe(position, to, interpolator));
            return this;
        }

        public EffectParams put(String key, PointF position) {
            return put(key, position, null, Interpolator.LINER);
        }

        public EffectParams put(String key, PointF position, PointF to, Interpolator interpolator) {
            keyframes.put(key, new PointFKeyframe(position, to, interpolator));
            return this;
        }

        public EffectParams put(String key, Rect position) {
            return put(key, position, null, Interpolator.LINER);
        }

        public EffectParams put(String key, Rect position, Rect to, Interpolator interpolator) {
            keyframes.put(key, new RectKeyframe(position, to, interpolator));
            return this;
        }

        public EffectParams put(String key, RectF position) {
            return put(key, position, null, Interpolator.LINER);
        }

        public EffectParams put(String key, RectF position, RectF to, Interpolator interpolator) {
            keyframes.put(key, new RectFKeyframe(position, to, interpolator));
            return this;
        }

        public EffectParams put(String key, String value) {
            strings.put(key, value);
            return this;
        }

        /**
         * Keeps every key except the seven adjustment names; the string values are untouched.
         */
        void removeAdjustments() {
            HashMap<String, Keyframe<?>> result = new HashMap<>();
            for (String key : keyframes.keySet()) {
                if (!key.equals("brightness")
                        && !key.equals("contrast")
                        && !key.equals("exposure")
                        && !key.equals("saturation")
                        && !key.equals("whiteblance")
                        && !key.equals("sharpen")
                        && !key.equals("feather")) {
                    result.put(key, keyframes.get(key));
                }
            }
            keyframes = result;
        }

        public void write(ParcelWrapper wrapper) {
            wrapper.writeInt(kind);
            wrapper.writeInt(version);
            wrapper.writeInt(startFrame);
            wrapper.writeInt(endFrame);
            wrapper.writeInt(keyframes.size());
            for (String key : keyframes.keySet()) {
                Keyframe<?> value = keyframes.get(key);
                if (value != null) {
                    wrapper.writeString(key);
                    value.write(wrapper);
                } else {
                    wrapper.writeString(null);
                    new FloatKeyframe(0.0f, 0.0f, Interpolator.LINER).write(wrapper);
                }
            }
            wrapper.writeString(getFilterPath());
        }

        EffectParams copy() {
            return new EffectParams(this);
        }

        /**
         * The inverse of removeAdjustments, and it also clears the strings, so the filter path is
         * written as null; the frame range, kind and version stay.
         */
        void keepAdjustments() {
            HashMap<String, Keyframe<?>> result = new HashMap<>();
            for (String key : keyframes.keySet()) {
                if (key.equals("brightness")
                        || key.equals("contrast")
                        || key.equals("exposure")
                        || key.equals("saturation")
                        || key.equals("whiteblance")
                        || key.equals("sharpen")
                        || key.equals("feather")) {
                    result.put(key, keyframes.get(key));
                }
            }
            keyframes = result;
            strings.clear();
        }
    }

    private static class FloatKeyframe extends Keyframe<Float> {
        FloatKeyframe(float start, float end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    private static class IntKeyframe extends Keyframe<Integer> {
        IntKeyframe(int start, int end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    private static class RectKeyframe extends Keyframe<Rect> {
        RectKeyframe(Rect start, Rect end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    private static class RectFKeyframe extends Keyframe<RectF> {
        RectFKeyframe(RectF start, RectF end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    private static class PointFKeyframe extends Keyframe<PointF> {
        PointFKeyframe(PointF start, PointF end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    private static class PointKeyframe extends Keyframe<Point> {
        PointKeyframe(Point start, Point end, Interpolator interpolator) {
            super(start, end, interpolator);
        }
    }

    /**
     * Ordinals are what gets stored in slot 13 and in keyframes, so reordering changes the meaning
     * of stored values.
     */
    public enum Interpolator {
        LINER,
        ACCELERATE_DECELERATE,
        ACCELERATE,
        DECELERATE,
        CYCLE;

        public static Interpolator valueOf(int index) {
            // Out-of-range indexes, negative ones included, fall back to LINER.
            if (index >= 0 && index < values().length) {
                return values()[index];
            }
            return LINER;
        }
    }

    /**
     * storeRects treats any ordinal above STATIC as animated.
     */
    public enum AnimationType {
        STATIC,
        MOVE,
        ZOOM_IN,
        ZOOM_OUT,
        FADE_IN,
        FADE_OUT,
        EXPAND,
        SCROLL,
        SHAKE,
        STRETCH,
        CUSTOM;

        public static AnimationType valueOf(int index) {
            // Out-of-range indexes fall back to STATIC.
            if (index >= 0 && index < values().length) {
                return values()[index];
            }
            return STATIC;
        }
    }

    /**
     * Stores a copy of the pivot, the centre when null, so later changes by the caller do not leak
     * in. With a placement, a second copy is adjusted against the content and output rects before
     * writing, while the stored pivot stays raw so refreshLevel recomputes from it. Slot 205 gets
     * level, mode, x and y in that order.
     */
    private void applyLevel(int level, int mode, PointF pivot, boolean notify) {
        if (pivot == null) {
            this.pivot = new PointF(0.5f, 0.5f);
        } else {
            this.pivot = new PointF(pivot.x, pivot.y);
        }

        PointF adjust;
        if (interpolator != null) {
            adjust = new PointF(this.pivot.x, this.pivot.y);
            interpolator.computePlacement(adjust, getContentRect(), getOutputRect());
        } else {
            adjust = this.pivot;
        }
        this.level = level;
        this.mode = mode;

        ParcelWrapper wrapper = ParcelWrapper.obtain();
        wrapper.writeInt(level);
        wrapper.writeInt(mode);
        wrapper.writeFloat(adjust.x);
        wrapper.writeFloat(adjust.y);
        native_setData(205, wrapper.toBytes());
        wrapper.release();
        if (notify)
            frameKeySet.add(1L);
    }

    /**
     * getAspectRatio goes through this method, so a subclass can supply another rect.
     */
    protected Rect getClipRect() {
        return getCropRect();
    }

    public void setEffect(int time, EffectParams params) {
        setEffect(time, params, false);
    }

    public void setEffect(int time, EffectParams params, boolean effectCleared) {
        // While flag 1 is set, effects are written at time 0.
        int result = updateParams(isActive() ? 0 : time, params, effectCleared);
        if (effectCleared) {
            // encodeParams has already emptied sequence for a cleared effect, so the result goes
            // in front; cleared at 0x300 gives [0, 768], cleared at 100 gives [100].
            sequence.add(0, result);
        }
    }

    public String getPath() {
        // String index 1 is the entry that setPath and setSource write.
        return getStringAt(1);
    }

    @Override
    protected void setMediaPath(String path) {
        // Falls back only when the path is non-null, does not start with "main" in any case, does
        // not exist, and the storage path does exist.
        if (path != null && !path.toLowerCase().startsWith("main") && !EnhanceVideoEditor.fileExists(path)
                && EnhanceVideoEditor.fileExists(EnhanceVideoEditor.getStoragePath())) {
            // the media is missing: fall back to the placeholder media
            VideoConfig2 config = new VideoConfig2();
            // The size is probed from the storage path and replaces the stored width and height.
            EnhanceVideoEditor.probeMedia(EnhanceVideoEditor.getStoragePath(), config, null);
            setOffsetHigh(config.getWidth());
            setOffsetLow(config.getHeight());
            if (getMediaType() != 5) {
                // Runs while fromExternal is still false, because setOther does nothing once it is
                // true.
                setOther(1);
            }

            Logger.log("AlvaZa(MediaObject)", "Media path " + path + " not exists.");
            // A null crop makes storeRects write 0 to slots 16 and 17.
            setCrop((Rect) null);
            fromExternal = true;
            path = EnhanceVideoEditor.getStoragePath();
        }
        super.setMediaPath(path);
    }

    public void setSource(String path, int major, int minor, Rect rect) {
        setPathEntry(1, 0L, path);
        // Only the low byte of each number is kept: major goes to bits 8 to 15, minor to bits 0 to
        // 7, and bit 32 is set; major 1 and minor 2 give 0x100000102.
        setArrayValue(2, major << 8 & 0xff00 | 0x100000000L | minor & 0xff);
        setArrayValue(3, encodeRect(rect));
    }

    public void setTimed(int startTime, int endTime, int overlapTime) {
        // Only the start and end times reach setTimeline.
        setTimeline(startTime, endTime);
    }

    public void setKeyframe(int level, int mode, PointF pivot) {
        // Unlike refreshLevel, this passes notify as true, so the frame is marked.
        applyLevel(level, mode, pivot, true);
    }

    @Override
    public void onSizeChanged(int start, int end, EnhanceVideoEditor editor) {
        // Finishes the effect container first, then recomputes the placement against the current
        // rects; the arguments are not read.
        finishUpdate();
        refreshLevel();
    }

    public void setKeyframe(int level, PointF pivot) {
        // The level is also used as the mode.
        setKeyframe(level, level, pivot);
    }

    public float getAspectRatio() {
        Rect clipRect = getClipRect();
        // An empty clip rect falls back to the rotated size, so 1920 by 1080 rotated 90 gives 1080
        // / 1920 = 0.5625; a zero height gives a float infinity or NaN, not an exception.
        if (clipRect.isEmpty()) {
            return ((float) getWidth()) / getHeight();
        }
        return ((float) clipRect.width()) / clipRect.height();
    }

    @Override
    public float getDisAspectRatio(float param) {
        Rect contentRect = getContentRect();
        if (getOther() == 0 && !contentRect.isEmpty()) {
            return ((float) contentRect.width()) / contentRect.height();
        }
        return getAspectRatio();
    }

    public int getBaseWidth() {
        return getOffsetHigh();
    }

    public int getBaseHeight() {
        return getOffsetLow();
    }

    public int getWidth() {
        // Rotations of 90 and 270, and negative ones such as -90, swap width and height.
        if (getRotation() % 180 == 0) {
            return getBaseWidth();
        }
        return getBaseHeight();
    }

    public int getHeight() {
        if (getRotation() % 180 == 0) {
            return getBaseHeight();
        }
        return getBaseWidth();
    }

    public void setRotation(int rotation) {
        // Integer division truncates toward zero, so 135 becomes 90 and -100 becomes -90; the
        // upper 32 bits of slot 20 are kept.
        int normalized = rotation / 90 * 90;
        native_setData(20, native_getLong(20) & ~0xffffffffL | normalized & 0xffffffffL);
        frameKeySet.add(1L);
    }

    public void setDuration(int ms) {
        native_setData(21, ms);
        frameKeySet.add(1L);
    }

    public void setActive(boolean active) {
        if (active) {
            setFlags(1L);
        } else {
            clearFlags(1L);
        }
    }

    public boolean isActive() {
        return hasFlags(1L);
    }

    public void dropParams(int forwardChange) {
        // A cleared effect with null params: the time-less entry, when one is written, holds empty
        // params.
        setEffectAndFinish(forwardChange, null);
    }

    public boolean isFlagEnabled() {
        return hasFlags(64L);
    }

    @Override
    public void release() {
        MGroup group = this.group;
        if (group != null) {
            group.removeChild(this);
        }
        super.release();
    }

    public void setAnimation(AnimationType type, Interpolator ease) {
        setAnimation(type, ease, null);
    }

    public void setAnimation(AnimationType type, Placement placement) {
        setAnimation(type, null, placement);
    }

    public void setAnimation(AnimationType type) {
        setAnimation(type, Interpolator.LINER);
    }

    public AnimationType getAnimationType() {
        return AnimationType.valueOf(native_getInteger(13) & 0xffff);
    }

    public void setSlot(TimelineSlot group) {
        // Removes the old entries of arrays 5 and 6 first, then appends group data with no
        // in-group index.
        removeSlot();
        setSlot(group, -1, 0);
    }

    /**
     * Appends start, end, offset and handle to array 5, all 0 for a null group. Array 6 gets an
     * entry only for a non-negative index, packing index low and count high; index 2 with count 5
     * gives 0x0000000500000002, and a non-negative index keeps the high half free of sign bits.
     */
    public void setSlot(TimelineSlot group, int inGroupIndex, int count) {
        long groupHandle;
        if (group != null) {
            native_setArrayData(5, -1, group.getStart());
            native_setArrayData(5, -1, group.getEnd());
            native_setArrayData(5, -1, group.getOffset());
            groupHandle = group.getHandle();
        } else {
            groupHandle = 0L;
            native_setArrayData(5, -1, 0L);
            native_setArrayData(5, -1, 0L);
            native_setArrayData(5, -1, 0L);
        }
        native_setArrayData(5, -1, groupHandle);
        if (inGroupIndex >= 0) {
            native_setArrayData(6, -1, inGroupIndex | (long) count << 32);
        }
        frameKeySet.add(1L);
    }

    public boolean removeSlot() {
        // Both removals always run, and true needs both to report a value of 0 or more.
        boolean groupRemoved = native_removeArrayData(5) >= 0;
        boolean propertyRemoved = native_removeArrayData(6) >= 0;
        return groupRemoved && propertyRemoved;
    }

    public void setPath(String mediaPath) {
        setPathEntry(1, 0L, mediaPath);
    }

    public boolean setFloatParam(int index, float amount) {
        // Writes only while flag 256 is set and only for index 65547 or 65548. Array value 4 packs
        // the index low and the amount times 100, truncated, high, so 0.5 gives 50, and NaN is
        // taken as 0.45.
        if (hasFlags(256L) && (index == 65547 || index == 65548)) {
            setArrayValue(4, index | (long) ((Float.isNaN(amount) ? 0.45f : amount) * 100.0f) << 32);
            // Re-writes native slot 4 from its own high half plus getLowBits, which a subclass can
            // override to supply the low half.
            native_setData(4, native_getLong(4) & ~0xffffffffL | getLowBits());
            return true;
        }
        return false;
    }

    public void setFlag256(boolean enabled) {
        if (enabled) {
            setFlags(256L);
        } else {
            clearFlags(256L);
        }
    }

    protected int getLowBits() {
        return (int) (native_getLong(4) & 0xffffffffL);
    }

    public void finishUpdate() {
        // Adds a closing entry at time 65556 only when array 5 has entries: always when there is
        // no container, otherwise only if the last written time is not already 65556, so repeated
        // calls add no duplicate.
        if (native_getArrayDataSize(5) > 0) {
            byte[] container = native_getByteArray(201);
            if (container != null) {
                if (sequence.size() > 0) {
                    if (sequence.get(sequence.size() - 1) != 65556) {
                        setEffect(65556, null, sequence.isEmpty());
                    }
                }
            } else {
                // With an empty sequence this is a cleared effect, and 65556 is above the level
                // base, so with enabled true an empty adjustments entry comes before the time
                // entry.
                setEffect(65556, null, sequence.isEmpty());
            }
        }
        // The low half of slot 4 becomes the first time in sequence, or 0 when there is none; the
        // high half is kept.
        native_setData(4, native_getLong(4) & ~0xffffffffL | (sequence.size() > 0 ? sequence.get(0) : 0L));
    }

    public void setEffectAndFinish(int time, EffectParams params) {
        setEffect(time, params, true);
        finishUpdate();
    }

    public void setRect(Rect rect) {
        setShowRectangle(rect, null);
    }

    public void setCrop(Rect rect) {
        // Passes no border, so storeRects may derive one from the crop.
        storeRects(rect, null);
    }

    public void storeRects(Rect rect, Rect border) {
        // Fallback media keeps neither rect.
        if (fromExternal) {
            rect = null;
            border = null;
        }
        native_setData(16, rect != null ? encodeRect(rect) : 0L);
        // For an animated item with a non-empty crop and no usable border, the border becomes a
        // copy of the crop; slot 17 gets 0 when the border stays null.
        if (getAnimationType().ordinal() > AnimationType.STATIC.ordinal() && rect != null && !rect.isEmpty()
                && (border == null || border.isEmpty())) {
            border = new Rect(rect);
        }
        native_setData(17, border != null ? encodeRect(border) : 0L);
        frameKeySet.add(1L);
    }

    @Deprecated
    public void setShowRectangle(Rect leftTop, Rect rightBottom, int cropTop, int cropTightly) {
        setShowRectangle(leftTop, rightBottom);
    }

    public void setShowRectangle(Rect leftTop, Rect rightBottom) {
        // On fallback media the rects are ignored unless the "applyOutputRectangle" feature is on.
        if (fromExternal && !EditorUtils.isFeatureEnabled("applyOutputRectangle")) {
            return;
        }
        setRects(leftTop, rightBottom);
        frameKeySet.add(1L);
        // The output rect is passed to computePlacement, so the placement is recomputed after the
        // rects change.
        refreshLevel();
    }

    public void setRectF(RectF rect) {
        setShowRectangle(rect, null);
    }

    /**
     * This RectF form neither checks fromExternal nor calls refreshLevel.
     */
    public void setShowRectangle(RectF leftTop, RectF rightBottom) {
        setRects(leftTop, rightBottom);

        frameKeySet.add(1L);
    }

    @Deprecated
    public void setShowRectangle(RectF leftTop, RectF rightBottom, int cropTop, int cropTightly) {
        setShowRectangle(leftTop, rightBottom);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // Reads in the order writeToParcel writes; the pivot is set directly, so slot 205 is
        // unchanged until the next refreshLevel.
        setOther(parcel.readInt());
        pivot = (PointF) parcel.readValue(PointF.class.getClassLoader());
    }

    public void setOther(int other) {
        // Ignored on fallback media, so the 1 set by setMediaPath stays.
        if (!fromExternal) {
            this.other = other;
            setArrayValue(1, other);
        }
    }

    public int getOther() {
        return other;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(other);
        dest.writeValue(pivot);
    }

    public void setOpaque(boolean opaque) {
        if (opaque) {
            // Flag 128 marks the item opaque, and setReversed uses flag 32768.
            setFlags(128L);
        } else {
            clearFlags(128L);
        }
    }

    public void setReversed(boolean value) {
        if (value) {
            setFlags(32768L);
        } else {
            clearFlags(32768L);
        }
    }

    public Rect getContentRect() {
        // Slot 14 holds the content rect and slot 15 the output rect, both as packed longs.
        return decodeRect(native_getLong(14));
    }

    public Rect getOutputRect() {
        return decodeRect(native_getLong(15));
    }

    protected VisualM setGroup(MGroup group) {
        this.group = group;
        // A null group writes handle 0 at index 0 of array 2.
        native_setArrayData(2, 0, group == null ? 0L : group.m_lNativeHandle);
        return this;
    }

    public MGroup getGroup() {
        return group;
    }

    public VisualM setBlendParameters(BlendParameters params) {
        if (params != this.mBlendParameters) {
            this.mBlendParameters = params;
            if (params == null) {
                // A null value empties slot 204.
                native_setData(204, null);
            } else {
                native_setData(204, params.marshall());
            }
            frameKeySet.add(1L);
        }
        return this;
    }

    public void setKeyframe(int level, int mode) {
        setKeyframe(level, mode, new PointF(0.5f, 0.5f));
    }

    public void setKeyframeCenter(int level) {
        setKeyframe(level, new PointF(0.5f, 0.5f));
    }

    // Display state set by the timeline builders; each change marks the object for the next frame.
    private int showAngle;
    /**
     * None of these display fields are written to a native slot by the setters shown; the setters
     * store them and mark the frame.
     */
    private int rotateStart;
    private int rotateEnd;
    private PointF rotateAnchor;
    private boolean darkened;
    private boolean adjustable;
    private boolean blendEnabled;
    private boolean overlay;
    private int flip;
    private String maskPath;
    private int maskMode;
    private int maskAlpha;
    /**
     * The range also starts at -1, along with the colour.
     */
    private int colorKey = -1;
    private int colorKeyRange = -1;
    private int colorKeyAlpha;
    private boolean backgroundVisible;
    private int backgroundFilter;
    private float backgroundFilterValue;

    /**
     * Free angle in degrees of the shown rect, on top of the 90-degree media rotation.
     */
    public void setShowAngle(int angle) {
        showAngle = angle;
        frameKeySet.add(1L);
    }

    /**
     * Rotation from start to end degrees over the animation, about the centre.
     */
    public void setRotateRange(int start, int end) {
        // A null anchor is passed for rotation about the centre.
        setAnchoredRotation(start, end, null);
    }

    /**
     * Rotation from start to end degrees about the anchor (0..1 of the shown rect).
     */
    public void setAnchoredRotation(int start, int end, PointF anchor) {
        rotateStart = start;
        rotateEnd = end;
        rotateAnchor = anchor;
        frameKeySet.add(1L);
    }

    /**
     * Returns the stored end angle, not the media rotation in slot 20.
     */
    public int getRotationEnd() {
        return rotateEnd;
    }

    public void setDarkened(boolean darkened) {
        this.darkened = darkened;
        frameKeySet.add(1L);
    }

    /**
     * Its timeline may be shifted to overlap a transition.
     */
    public void setAdjustable(boolean adjustable) {
        // Unlike the other setters here, this one does not mark the frame.
        this.adjustable = adjustable;
    }

    public void setBlendEnabled(boolean enabled) {
        blendEnabled = enabled;
        frameKeySet.add(1L);
    }

    /**
     * Drawn over the frame below instead of in its place (the recorder's effect layer).
     */
    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
        frameKeySet.add(1L);
    }

    /**
     * 0 none, 1 horizontal, 2 vertical, 3 both.
     */
    public void setFlip(int flip) {
        this.flip = flip;
        frameKeySet.add(1L);
    }

    /**
     * The extra argument is not read.
     */
    public void setMask(String path, int mode, int alpha, Object extra) {
        maskPath = path;
        maskMode = mode;
        maskAlpha = alpha;
        frameKeySet.add(1L);
    }

    /**
     * A colour (-1 none) keyed out within range, and the overall transparency in percent.
     */
    public void setColorKey(int color, int range, int alpha) {
        colorKey = color;
        colorKeyRange = range;
        colorKeyAlpha = alpha;
        frameKeySet.add(1L);
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
        frameKeySet.add(1L);
    }

    public void setBackgroundFilter(int filter, float value) {
        backgroundFilter = filter;
        backgroundFilterValue = value;
        frameKeySet.add(1L);
    }

    /**
     * Moves the shown rect from start to end over the animation.
     */
    public void setRectAnimation(RectF start, RectF end) {
        // Goes to the RectF form, so there is no fallback check and no placement refresh.
        setShowRectangle(start, end);
    }

    public int getMode() {
        // The mode last passed to applyLevel; setKeyframe with only a level makes it equal to the
        // level.
        return mode;
    }

}
