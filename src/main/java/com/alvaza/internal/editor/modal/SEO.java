package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.utils.Logger;

/**
 * An image object sized to the video, with its defaults set by the (width, height) constructor.
 */
public class SEO extends ImageObject {

    protected SEO() {
    }

    public SEO(int videoWidth, int videoHeight) {
        setOffsetHigh(videoWidth);
        setOffsetLow(videoHeight);

        // Defaults: mask type -1, delay -1, fit to screen, opaque. Native array 3 starts empty.
        setOther(0);
        setMaskType(-1);
        setDelay(-1);
        setFitToScreen(true);
        setOpaque(true);

        native_removeArrayData(3);
    }

    public SEO(String mediaFile, int videoWidth, int videoHeight) {
        this(videoWidth, videoHeight);
        setPath(mediaFile);
        // mediaFile must not be null. Any path ending in "gif" (case-sensitive) turns opacity off.
        if (mediaFile.endsWith("gif")) {
            setOpaque(false);
        }
    }

    /**
     * Delay is stored as flag word 7 and mask type as flag word 6.
     */
    public void setDelay(int delay) {
        setArrayValue(7, delay);
    }

    @Override
    protected int type() {
        setHashCode(hashCode());
        return 5;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }


    /**
     * Once sourceLoaded is set, this returns true without loading again. When path is missing but
     * the storage path exists, the base size comes from the storage-path media.
     */
    public boolean setSource(long length, String path) {
        if (sourceLoaded) {
            return true;
        } else if (!EnhanceVideoEditor.fileExists(path)
                && EnhanceVideoEditor.fileExists(EnhanceVideoEditor.getStoragePath())) {
            // missing media file: fall back to the storage path
            sourceLoaded = true;
            final VideoConfig2 info = new VideoConfig2();
            final String filePath = EnhanceVideoEditor.getStoragePath();
            EnhanceVideoEditor.probeMedia(filePath, info, null);
            setOffsetHigh(info.getWidth());
            setOffsetLow(info.getHeight());
            Logger.warn("AlvaZa(MediaObject)", "Media path " + path + " not exists.");
            return setPathEntry(-1, length, EnhanceVideoEditor.getStoragePath());
        } else {
            return setPathEntry(-1, length, path);
        }
    }


    @Override
    public boolean setTimeline(final int position, final int end) {
        return super.setTimeline(position, end);
    }

    public void setFitToScreen(boolean fit) {
        if (fit) {
            setFlags(131072L);
        } else {
            clearFlags(131072L);
        }
    }

    public void setMaskType(int type) {
        setArrayValue(6, type);
    }

    @Override
    public void storeRects(Rect sx, Rect sy) {
        // A null rect is stored as 0. For any animation type after STATIC, a non-empty sx with a
        // null or empty sy reuses sx as sy.
        native_setData(16, sx != null ? encodeRect(sx) : 0);
        if (getAnimationType().ordinal() > AnimationType.STATIC.ordinal()
                && sx != null && !sx.isEmpty() && (sy == null || sy.isEmpty())) {
            sy = new Rect(sx);
        }
        native_setData(17, sy != null ? encodeRect(sy) : 0);
        // Event 1 is posted only after both rects are set.
        frameKeySet.add(1L);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public static final Creator<SEO> CREATOR = new Creator<SEO>() {
        @Override
        public SEO createFromParcel(final Parcel in) {
            // Uses the no-arg constructor, so the sized defaults are not applied. All state comes
            // from the parcel.
            final SEO o = new SEO();
            o.readFromParcel(in);

            return o;
        }

        @Override
        public SEO[] newArray(final int size) {
            return new SEO[size];
        }
    };

    // Caption state set by the caption builder.
    private boolean captionMode;
    private int fadeIn;
    private int fadeOut;
    private final java.util.List<android.util.Pair<Integer, String>> frames = new java.util.ArrayList<>();
    private int frameDuration;
    private boolean frameAnimation;
    private boolean keyframeMode;
    private int repeat;
    private android.graphics.RectF clipRectF;

    public void setCaptionMode(boolean captionMode) {
        this.captionMode = captionMode;
    }

    /**
     * Fade in and fade out lengths in ms.
     */
    public void setFade(int in, int out) {
        fadeIn = in;
        fadeOut = out;
        frameKeySet.add(1L);
    }

    /**
     * One image of a frame animation, shown from atMs.
     */
    public void addFrame(int atMs, String path) {
        frames.add(new android.util.Pair<>(atMs, path));
    }

    public void setFrameDuration(int ms) {
        frameDuration = ms;
    }

    public void setFrameAnimation(boolean on) {
        frameAnimation = on;
        frameKeySet.add(1L);
    }

    public void setKeyframeMode(boolean on) {
        keyframeMode = on;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * The part of the frame (0..1) the caption is drawn in.
     */
    public void setClipRect(android.graphics.RectF rect) {
        clipRectF = rect;
        frameKeySet.add(1L);
    }
}
