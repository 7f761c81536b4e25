/*
 * Models an image clip on top of VisualM. The constructors fill in offsets, the duration, and
 * either a path or raw image bytes; the bytes live in native byte slot 0, while speed, frame count
 * and step duration go to integer slots 19, 22 and 23. onSizeChanged turns the canvas size, aspect
 * ratio and scale mode into a bounds rectangle, stores it natively, and derives the two rectangles
 * of a zoom animation. Alpha ramps and corner keyframes stay in Java fields. Parceling writes the
 * base fields and then the bytes, and CREATOR reads them back in that order.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.util.Arrays;

/**
 * Simple Data structure to store multimedia data
 * Basic image object.
 */
public class ImageObject extends VisualM {

    /**
     * Builds through the protected no-argument constructor, so native storage exists before
     * readFromParcel fills it.
     */
    public static final Creator<ImageObject> CREATOR = new Creator<ImageObject>() {
        @Override
        public ImageObject createFromParcel(Parcel in) {
            ImageObject buffer = new ImageObject();
            buffer.readFromParcel(in);
            return buffer;
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };

    private Rect bounds = new Rect();

    protected ImageObject() {
    }

    /**
     * A duration of 0 or below becomes 4000 ms.
     */
    public ImageObject(int duration) {
        setOriginalDuration(duration <= 0 ? 4000 : duration);
    }

    /**
     * 使用图片所在路径.
     * 
     * @param path       图片路径.
     * @param duration   时长
     * @param offsetHigh 偏移量高位
     * @param offsetLow  偏移量低位
     */
    public ImageObject(String path, int duration, int offsetHigh, int offsetLow) {
        this(duration);
        setOffsetHigh(offsetHigh);
        setOffsetLow(offsetLow);
        setPath(path);
        setAnimation(AnimationType.STATIC);
    }

    /**
     * @param duration   时长
     * @param offsetHigh 偏移量高位
     * @param offsetLow  偏移量低位
     */
    public ImageObject(int duration, int offsetHigh, int offsetLow) {
        // Null data stores nothing while the stored bytes are also null, since Arrays.equals
        // treats two nulls as equal.
        this(duration, null, offsetHigh, offsetLow);
    }

    /**
     * @param offsetHigh 偏移量高位
     * @param offsetLow  偏移量低位
     */
    public ImageObject(int duration, byte[] data, int offsetHigh, int offsetLow) {
        // Uses the no-argument constructor, so a nonpositive duration is kept as given instead of
        // becoming 4000.
        this();
        setOffsetHigh(offsetHigh);
        setOffsetLow(offsetLow);
        setOriginalDuration(duration);
        setImageData(data, offsetHigh, offsetLow);
    }

    /**
     * Fields declared in this class, such as bounds, the alpha values and keyframes, start at
     * their defaults in the copy.
     */
    public ImageObject(ImageObject object) {
        super(object);
    }

    /**
     * Little-endian order: 0xFF102030 becomes {0x30, 0x20, 0x10, 0xFF}.
     */
    private byte[] toBytes(int value) {
        byte[] result = new byte[4];
        result[0] = (byte) (value & 0xFF);
        result[1] = (byte) ((value >> 8) & 0xFF);
        result[2] = (byte) ((value >> 16) & 0xFF);
        result[3] = (byte) ((value >> 24) & 0xFF);
        return result;
    }

    /**
     * Runs from the MediaObject2 constructors before this class's field initializers, so it must
     * not touch bounds. It also records hashCode() in native slot 1.
     */
    @Override
    protected int type() {
        setHashCode(hashCode());
        return 2;
    }

    @Override
    public void setOriginalDuration(int duration) {
        super.setOriginalDuration(duration);

    }

    @Override
    public void onSizeChanged(int w, int h, EnhanceVideoEditor editor) {
        // Scale mode 0 keeps the full canvas and skips setRects.
        bounds.set(0, 0, w, h);
        boolean needFlush = false;
        final float originScale = getAspectRatio();
        final int originScaleMode = getScaleMode();
        if (originScaleMode != 0) {
            // Both ratios are floored to one decimal first, so a 1920x1080 canvas (1.777…) and an
            // aspect ratio of 1.75 both give 1.7, and the full canvas is kept.
            if (roundToTenth(originScale) != roundToTenth((float) w / h)) {
                if (originScaleMode == 2) {
                    // This is the covering overload: aspect 1.0 on a 200x100 canvas yields
                    // (0,-50,200,150), which is larger than the canvas.
                    fitRect(originScale, w, h, bounds);
                } else {
                    // 以高为准,裁剪宽
                    int width = Math.round((float) h * originScale);
                    // Other modes fit inside the canvas. Aspect 1.0 on 200x100 gives width 100 and
                    // bounds (50,0,150,100); when the height-based width exceeds w, the height
                    // comes from w instead and is centred vertically.
                    if (w >= width) {
                        bounds.left = (w - width) / 2;
                        bounds.right = bounds.left + width;

                        bounds.top = 0;
                        bounds.bottom = h;
                    } else {
                        int height = (int) (w / originScale);
                        bounds.left = 0;
                        bounds.right = w;
                        bounds.top = (h - height) / 2;
                        bounds.bottom = bounds.top + height;
                    }
                }
            }
            // Set whether or not the ratios matched, so every nonzero mode refreshes the native
            // bounds.
            needFlush = true;
        }
        if (needFlush) {
            setRects(bounds, null);
        }
        if (getAnimationType() == VisualM.AnimationType.ZOOM_OUT) {
            RectF a = new RectF(bounds);
            RectF b = new RectF();
            // transformMatrix is static and shared, so it is reset first. Scaling by 1.05 about
            // the canvas centre turns (0,0,1000,500) into (-25,-12.5,1025,512.5); ZOOM_OUT passes
            // the plain rectangle first and the enlarged one second, and ZOOM_IN passes them in
            // reverse.
            transformMatrix.reset();
            transformMatrix.setScale(1.05f, 1.05f, w / 2f, h / 2f);
            transformMatrix.mapRect(b, a);
            setShowRectangle(a, b, w, h);
        } else if (getAnimationType() == VisualM.AnimationType.ZOOM_IN) {
            RectF a = new RectF(bounds);
            RectF b = new RectF();
            transformMatrix.reset();
            transformMatrix.setScale(1.05f, 1.05f, w / 2f, h / 2f);
            transformMatrix.mapRect(b, a);
            setShowRectangle(b, a, w, h);
        }
        super.onSizeChanged(w, h, editor);
    }

    @Override
    protected void readFromParcel(Parcel buffer) {
        // Mirrors writeToParcel: base fields first, then the image bytes.
        super.readFromParcel(buffer);
        native_setData(0, buffer.createByteArray());
    }

    /**
     * 设置图片的倍速
     * 
     * @param speed (0.2~5f)
     * @return 是否设置成功
     */
    public boolean setSpeed(float speed) {
        // Both limits are inclusive, and a rejected value leaves the stored speed unchanged. The
        // cast truncates, so 0.333 is stored as 33 and reads back as 0.33.
        if (speed >= 0.2 && speed <= 5f) {
            // stored as speed * 100
            native_setData(19, (int) (speed * 100));
            return true;
        }
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public float getSpeed() {
        return native_getInteger(19) / 100f;
    }

    @Override
    public MediaObject2 copy() {
        return new ImageObject(this);
    }

    /**
     * Frame count of an animated image (GIF, APNG), kept in slot 22.
     */
    public void setFrameCount(int count) {
        native_setData(22, count);
    }

    /**
     * Length of one step of an animated image in ms, kept in slot 23.
     */
    public void setStepDuration(int ms) {
        native_setData(23, ms);
    }

    public void setStillFrame(boolean still) {
        if (still) {
            setFlags(8L);
        } else {
            clearFlags(8L);
        }
    }

    /**
     * @param color color
     * @return this object
     */
    public ImageObject setImageData(int color) {
        return setImageData(toBytes(color), 1, 1);
    }

    public ImageObject setImageData(byte[] data, int offsetHigh, int offsetLow) {
        // Identical bytes are a no-op, so the path survives and key 2 is not added to frameKeySet.
        // New bytes clear path entry 0 and replace both offsets.
        if (!Arrays.equals(native_getByteArray(0), data)) {
            setPath(null);
            setOffsetHigh(offsetHigh);
            setOffsetLow(offsetLow);
            native_setData(0, data);
            frameKeySet.add(2L);
        }
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(0));
    }

    // Alpha animation and corner key frames, set by the builders (media) and captions (overlays).
    // Alpha values are inverted percentages: 0 is opaque, 100 is clear.
    private int alphaStart;
    private int alphaEnd;
    private int alphaDuration;
    private final java.util.List<Object[]> keyframes = new java.util.ArrayList<>();

    /**
     * Alpha from start to end over duration ms.
     */
    public void setAlpha(int start, int end, int duration) {
        // Stored without range checks; key 1 is added to frameKeySet.
        alphaStart = start;
        alphaEnd = end;
        alphaDuration = duration;
        frameKeySet.add(1L);
    }

    /**
     * The corners at atMs with alpha.
     */
    public void addKeyframe(TimelineSlot slot, int atMs, int alpha) {
        // Appends, so repeated atMs values stay as separate entries in call order.
        keyframes.add(new Object[]{slot, atMs, alpha});
        frameKeySet.add(1L);
    }
}
