/*
 * Abstract base for frames that a subclass draws on a Canvas. The constructor builds a 1x1 image
 * source from the object's hash code, marks it static and sets flag 2, and the class blocks later
 * image data. Each size change records the size and crops to the full frame.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CustomDrawM extends ImageObject {

    /**
     * Divisor for draw(Canvas, int), e.g. time 50000000 gives progress 0.5.
     */
    private final float scale = 100000000f;

    private CustomDrawM() {

    }


    /**
     * 创建自绘视频
     *
     * @param duration 时长
     * @see #setOriginalDuration(int)
     */
    public CustomDrawM(int duration) {
        // The hash code is stored as 4 little-endian bytes as a 1x1 source. super is called
        // directly because this class's override of setImageData always throws.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.rewind();
        buffer.putInt(getHashCode());
        super.setImageData(buffer.array(), 1, 1);
        setOriginalDuration(duration);
        setOther(0);
        setAnimation(AnimationType.STATIC);
        setFlagEnabled2(true);
    }

    public final CustomDrawM unsupportedSetBytes(byte[] bytes, int width, int height) {
        throw new IllegalAccessError("Unsupport method `setMediaSourceBytes`");
    }

    public abstract void draw(Canvas canvas, float progress);

    @Override
    protected int type() {
        setHashCode(hashCode());
        return 8;
    }

    public final void draw(Canvas canvas, int time) {
        draw(canvas, time / scale);
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases when collected, and super.finalize runs even if release throws.
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void onSizeChanged(int width, int height, EnhanceVideoEditor editor) {
        // After super runs, the crop is reset to the whole new frame, e.g. 1280x720 gives (0, 0,
        // 1280, 720).
        super.onSizeChanged(width, height, editor);
        setOffsetHigh(width);
        setOffsetLow(height);
        setCrop(new Rect(0, 0, width, height));
    }

    @Override
    public ImageObject setImageData(byte[] bytes, int width, int height) {
        return unsupportedSetBytes(bytes, width, height);
    }

    public void setFlagEnabled2(boolean enabled) {
        if (enabled) {
            setFlags(2L);
        } else {
            clearFlags(2L);
        }
    }
}
