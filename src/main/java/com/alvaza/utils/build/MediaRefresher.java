/*
 * Reapplies a MediaObject's settings to its rendered image objects and then flags them dirty. A
 * non-null imageObject takes priority, and imagelst is then ignored. The single object gets blend,
 * blend parameters and its show rect. Each list item gets blend, blend parameters and its
 * animations rebuilt.
 */
package com.alvaza.utils.build;

import android.graphics.Rect;

import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.models.AnimationGroup;
import com.alvaza.models.MediaObject;

import java.util.List;

public class MediaRefresher {
    private static String TAG = "MediaRefreshUtils";

    public static void refreshMedia(
            MediaObject origin,
            ImageObject imageObject,
            List<ImageObject> imagelst) {

        if (null != imageObject) {
            MediaObjectBuilder.applyBlend(origin, imageObject);
            imageObject.setBlendParameters(origin.getBlendParameters());
        } else if (null != imagelst) {
            for (ImageObject vm : imagelst) {
                MediaObjectBuilder.applyBlend(origin, vm);
                vm.setBlendParameters(origin.getBlendParameters());
            }
        }

        // The scene rect taken from the media's internal object is the target area for both the
        // show rect and the rebuilt animations.
        Rect renderRect = origin.getInternalObj().getSceneRect();

        if (null != imageObject) {

            MediaObjectBuilder.applyShowRect(false, origin,
                    imageObject,
                    origin.getInternalObj().isAutoFit(),
                    renderRect);

        } else if (null != imagelst) {
            for (ImageObject vm : imagelst) {
                //refresh animation
                if ((origin.getAnimGroupList() != null) && (origin.getAnimGroupList().size() > 0)) {
                    List<AnimationGroup> aGroup = origin.getAnimGroupList();
                    int gc = aGroup.size();
                    for (int i = 0; i < gc; i++) {
                        AnimationGroup oAnim = aGroup.get(i);
                        if (oAnim.isValid()) {
                            // Only valid groups whose first animation object is not placed by a
                            // rect are rebuilt. get(0) requires each valid group's object list to
                            // be non-empty.
                            if (!oAnim.getAnimationObjectList().get(0).isShowByRectF())
                                MediaObjectBuilder.buildImageFromAnimation(vm, origin, oAnim, renderRect);
                        }
                    }
                }
            }
        }

        if (null != imageObject) {
            imageObject.setDirtyTracking(true);
        } else if (null != imagelst) {
            for (ImageObject m : imagelst) {
                m.setDirtyTracking(true);
            }
        }
    }
}
