/*
 * Stand-in: the vendor AE layer renderer's frame renderer, which cannot be had here. Its setters
 * take what the SDK hands over and nothing reads it back; setProgress and draw draw nothing, and
 * it never asks its LayerSource.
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

    public FragmentRenderer(Context context) {
    }

    public void setRepeat(boolean repeat) {
    }

    public void setFragmentInfo(AeFragmentInfoImpl fragmentInfo) {
    }

    public void setLayers(List<AEFragmentInfo.LayerInfo> layers) {
    }

    public void setTimeLines(List<AEFragmentInfo.TimeLine> timeLines) {
    }

    public void setup(List<LottieThumb> mediaThumbs, List<LottieThumb> imageThumbs, AeFragmentInfoImpl fragmentInfo) {
    }

    public void setLayerSource(LayerSource layerSource) {
    }

    public void setProgress(float progress) {
    }

    public void draw(Canvas canvas) {
    }

    public void setTimeMs(float timeMs) {
    }

    public void pause() {
    }

    public void dispose() {
    }
}
