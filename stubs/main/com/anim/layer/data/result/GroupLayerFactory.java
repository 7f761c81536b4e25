/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. A layer answered
 * with an engine media group; it carries no bitmap.
 */
package com.anim.layer.data.result;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AEFragmentInfo;
import com.anim.layer.LayerSource;

public class GroupLayerFactory {

    public static LayerSource.Result fromGroup(MGroup group, AEFragmentInfo.LayerInfo layerInfo) {
        return new GroupResult();
    }

    private static class GroupResult implements LayerSource.Result {
        @Override
        public BitmapEx getBitmap() {
            return null;
        }
    }
}
