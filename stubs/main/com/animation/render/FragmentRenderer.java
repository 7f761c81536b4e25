/*
 * Stand-in: the vendor AE layer renderer's frame renderer, which cannot be had here. It keeps
 * what its setters get; setProgress and draw draw nothing, and it never asks its LayerSource.
 */
package com.animation.render;

import android.content.Context;

import com.alvaza.graphics.Canvas;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.internal.AeFragmentInfoImpl;
import com.alvaza.utils.build.LottieThumb;
import com.anim.layer.LayerSource;

import java.util.List;

public class FragmentRenderer {
    private final Context context;
    private boolean repeat;
    private AeFragmentInfoImpl fragmentInfo;
    private List<AEFragmentInfo.LayerInfo> layers;
    private List<AEFragmentInfo.TimeLine> timeLines;
    private List<LottieThumb> mediaThumbs;
    private List<LottieThumb> imageThumbs;
    private LayerSource layerSource;
    private float progress;
    private float timeMs;
    private boolean paused;

    public FragmentRenderer(Context context) {
        this.context = context;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setFragmentInfo(AeFragmentInfoImpl fragmentInfo) {
        this.fragmentInfo = fragmentInfo;
    }

    public void setLayers(List<AEFragmentInfo.LayerInfo> layers) {
        this.layers = layers;
    }

    public void setTimeLines(List<AEFragmentInfo.TimeLine> timeLines) {
        this.timeLines = timeLines;
    }

    public void setup(List<LottieThumb> mediaThumbs, List<LottieThumb> imageThumbs, AeFragmentInfoImpl fragmentInfo) {
        this.mediaThumbs = mediaThumbs;
        this.imageThumbs = imageThumbs;
        this.fragmentInfo = fragmentInfo;
    }

    public void setLayerSource(LayerSource layerSource) {
        this.layerSource = layerSource;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        paused = false;
    }

    public void draw(Canvas canvas) {
    }

    public void setTimeMs(float timeMs) {
        this.timeMs = timeMs;
    }

    public void pause() {
        paused = true;
    }

    public void dispose() {
        layerSource = null;
        mediaThumbs = null;
        imageThumbs = null;
    }
}
