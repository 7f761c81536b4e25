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
    private final AEFragmentInfo.LayerInfo layerInfo;

    private FileLayerResult(BitmapEx bitmap, AEFragmentInfo.LayerInfo layerInfo) {
        this.bitmap = bitmap;
        this.layerInfo = layerInfo;
    }

    public static FileLayerResult create(BitmapEx bitmap, AEFragmentInfo.LayerInfo layerInfo) {
        return new FileLayerResult(bitmap, layerInfo);
    }

    @Override
    public BitmapEx getBitmap() {
        return bitmap;
    }
}
