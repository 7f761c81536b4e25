/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. A layer answered
 * with a decoded bitmap.
 */
package com.anim.layer.data.result;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.models.AEFragmentInfo;
import com.anim.layer.LayerSource;

public class FileLayerResult implements LayerSource.Result {
    private final BitmapEx bitmap;

    private FileLayerResult(BitmapEx bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The layer info only matters to the vendor renderer.
     */
    public static FileLayerResult create(BitmapEx bitmap, AEFragmentInfo.LayerInfo layerInfo) {
        return new FileLayerResult(bitmap);
    }

    @Override
    public BitmapEx getBitmap() {
        return bitmap;
    }
}
