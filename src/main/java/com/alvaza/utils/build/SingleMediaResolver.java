/*
 * Decides whether an export can reuse a single source media unchanged, returning that MediaObject
 * or null when it can't. Any border, passthrough, background music, watermark, trailer or custom
 * draw object rules reuse out. So does anything other than exactly one scene holding exactly one
 * unmodified media. That media must then match the requested width, aspect ratio and duration, and
 * every caption, dewatermark, blend, animation, effect and AE list must be null or empty.
 */
package com.alvaza.utils.build;

import com.alvaza.Music;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.DewatermarkObject;
import com.alvaza.models.MediaObject;
import com.alvaza.models.Scene;
import com.alvaza.models.Trailer;
import com.alvaza.models.WatermarkBuilder;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.caption.CaptionObject;
import com.alvaza.models.internal.AEFragTimeLineInfo;
import com.alvaza.models.internal.EffectItem;

import com.alvaza.utils.MiscUtils;

import java.util.List;

public class SingleMediaResolver {

    public static MediaObject resolve(float frameRatio,
                                      int width,
                                      int borderSize,
                                      boolean passthrough,
                                      List<Music> bgms,
                                      WatermarkBuilder wb,
                                      Trailer tr,
                                      List<Scene> s,
                                      int exportDuration,
                                      List<CaptionLiteObject> ltl,
                                      List<CaptionLiteObject> oltl,
                                      List<CaptionObject> sol,
                                      List<DewatermarkObject> wml,
                                      List<BlendEffectObject> bel,
                                      List<AnimationEffects> aml,
                                      List<EffectItem> efl,
                                      List<AEFragTimeLineInfo> ael, List<CustomDrawObject> cdol) {
        if (null != cdol && cdol.size() > 0) return null;
        MediaObject target = null;
        if (borderSize != 0)
            return null;
        if (passthrough)
            return null;
        if (null != bgms && bgms.size() > 0)
            return null;
        if (null != wb)
            return null;
        if (null != tr)
            return null;

        // s must be non-null, since size is called on it without a check.
        if (s.size() == 1) {
            Scene s0 = s.get(0);
            List<MediaObject> ml = s0.getAllMedia();
            if (null != ml && ml.size() == 1) {
                target = ml.get(0);
                if (!target.getInternalObj().isUnmodified())
                    target = null;

            }
        }

        if (null != target) {
            // Width is compared exactly, and height only through the ratio, which is an exact
            // float comparison. A 1280 by 720 media needs frameRatio equal to 1280 / 720f, about
            // 1.78.
            boolean sameSize = (target.getWidth() == width)
                    && frameRatio == (target.getWidth() / (target.getHeight() + 0.0f));
            if (!sameSize)
                return null;

            // An export duration (ms) of 0 skips this check, otherwise it must equal the media's
            // duration.
            sameSize = (exportDuration == 0 || (exportDuration == MiscUtils.s2ms(target.getIntrinsicDuration())));
            if (!sameSize)
                return null;

            // These list checks run only once a target exists. Without one, the method returns
            // null at the end anyway.
            if (null != ltl && ltl.size() > 0)
                return null;
            if (null != oltl && oltl.size() > 0)
                return null;
            if (null != sol && sol.size() > 0)
                return null;
            if (null != wml && wml.size() > 0)
                return null;
            if (null != bel && bel.size() > 0)
                return null;
            if (null != aml && aml.size() > 0)
                return null;
            if (null != efl && efl.size() > 0)
                return null;
            if (null != ael && ael.size() > 0)
                return null;
        }

        return target;
    }
}
