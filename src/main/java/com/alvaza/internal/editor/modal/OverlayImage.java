/*
 * Builds an overlay image item whose base size is the video's width and height: the two-int
 * constructor stores that size and writes the default flag words, fit-to-screen flag and opacity
 * into the native side, and the path constructor adds the media path on top. setSource resolves
 * the media once per fallback, switching to the storage-path media and its probed size when the
 * given path is missing. storeRects, setFade, setFrameAnimation and setClipRect record event 1 in
 * frameKeySet after changing state. Parceling is left entirely to ImageObject.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.Pair;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An image laid over the video (a caption, watermark, mosaic or trailer picture), sized to the
 * video, with its defaults set by the (width, height) constructor.
 */
public class OverlayImage extends ImageObject {

    protected OverlayImage() {
    }

    /**
     * Video width goes to the high offset and height to the low offset, the same pairing
     * TransitionM.onSizeChanged uses for its width and height.
     */
    public OverlayImage(int videoWidth, int videoHeight) {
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

    /**
     * Runs the sized constructor first, so the defaults are in place before the path is set and
     * the gif check can turn opacity off.
     */
    public OverlayImage(String mediaFile, int videoWidth, int videoHeight) {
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
        // Each query of the type also refreshes the stored hash code from hashCode(); the type
        // code returned is 5.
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
            // Probing fills info, so the overlay takes the storage-path media's width and height
            // in place of the video size set by the constructor.
            final VideoConfig2 info = new VideoConfig2();
            final String filePath = EnhanceVideoEditor.getStoragePath();
            EnhanceVideoEditor.probeMedia(filePath, info, null);
            setOffsetHigh(info.getWidth());
            setOffsetLow(info.getHeight());
            Logger.warn("AlvaZa(MediaObject)", "Media path " + path + " not exists.");
            // The entry uses index -1 with the caller's length but the storage path, and its
            // result becomes the result of setSource.
            return setPathEntry(-1, length, EnhanceVideoEditor.getStoragePath());
        } else {
            // Also reached when neither path exists, so setPathEntry gets the missing path
            // unchanged; sourceLoaded is not set here, so later calls run setPathEntry again.
            return setPathEntry(-1, length, path);
        }
    }


    @Override
    public boolean setTimeline(final int position, final int end) {
        return super.setTimeline(position, end);
    }

    /**
     * Sets or clears one bit of the flag set; the sized constructor turns it on.
     */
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
    public void storeRects(Rect rect, Rect border) {
        // A null rect is stored as 0. For any animation type after STATIC, a non-empty rect with a
        // null or empty border reuses the rect as border.
        native_setData(16, rect != null ? encodeRect(rect) : 0);
        if (getAnimationType().ordinal() > AnimationType.STATIC.ordinal()
                && rect != null && !rect.isEmpty() && (border == null || border.isEmpty())) {
            // A copy, so later changes to the caller's rect do not alter the stored border.
            border = new Rect(rect);
        }
        native_setData(17, border != null ? encodeRect(border) : 0);
        // Event 1 is posted only after both rects are set.
        frameKeySet.add(1L);
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    public static final Creator<OverlayImage> CREATOR = new Creator<OverlayImage>() {
        @Override
        public OverlayImage createFromParcel(final Parcel in) {
            // Uses the no-arg constructor, so the sized defaults are not applied. All state comes
            // from the parcel.
            final OverlayImage o = new OverlayImage();
            o.readFromParcel(in);

            return o;
        }

        @Override
        public OverlayImage[] newArray(final int size) {
            return new OverlayImage[size];
        }
    };

    // Caption state set by the caption builder.
    private boolean captionMode;
    private int fadeIn;
    private int fadeOut;
    /**
     * Kept in insertion order; addFrame neither sorts by time nor drops a second frame at the same
     * time.
     */
    private final List<Pair<Integer, String>> frames = new ArrayList<>();
    private int frameDuration;
    private boolean frameAnimation;
    private boolean keyframeMode;
    private int repeat;
    private RectF clipRectF;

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
        frames.add(new Pair<>(atMs, path));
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
    public void setClipRect(RectF rect) {
        // Stores the caller's RectF itself rather than a copy, so later changes by the caller show
        // through.
        clipRectF = rect;
        frameKeySet.add(1L);
    }
}
