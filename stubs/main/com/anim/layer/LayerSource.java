/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. What the renderer
 * asks for the content of replaceable layers and image assets.
 */
package com.anim.layer;

import com.alvaza.graphics.BitmapEx;

public interface LayerSource {

    Result loadLayer(LayerRequest request);

    Result loadImage(LayerRequest request);

    void reset();

    interface Result {
        BitmapEx getBitmap();
    }
}
