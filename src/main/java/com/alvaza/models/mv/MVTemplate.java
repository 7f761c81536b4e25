/*
 * Holds an MV's blend effect list and turns it into engine media objects. MVTemplateManager.fill
 * replaces the list through the package-private setEffects. load then opens each effect's file to
 * read its duration and base size, releases that probe, and builds a BlendVisualM with the
 * matching mix mode, optional clip range and timeline span. The result is returned in effect
 * order.
 */
package com.alvaza.models.mv;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * MV模板
 * An MV: blend effects laid over the video, and for a packaged MV its template file and images.
 */
public class MVTemplate {
    private int fps = 30;
    private String path;
    private List<String> imageFiles;
    /**
     * The list is final and owned by the template. setEffects copies entries into it, so a
     * caller's later changes to its own list do not reach the template.
     */
    private final List<BlendEffectObject> effects = new ArrayList<>();

    public MVTemplate() {
    }

    /**
     * @return 帧率
     */
    public int getFps() {
        return fps;
    }

    /**
     * @return 模板文件（AE json），null when the MV has none
     */
    public String getPath() {
        return path;
    }

    public List<String> getImageFiles() {
        return imageFiles;
    }

    void setEffects(List<BlendEffectObject> list) {
        // Clearing first makes fill replace the effects rather than append to them. A null list
        // leaves the template with no effects.
        effects.clear();
        if (list != null) {
            effects.addAll(list);
        }
    }

    /**
     * Builds one blend visual per effect. Screen effects mix with mode 2; mask effects with mode
     * 4 (left/right split) or 5 (top/bottom), taking the mask from the same file when it has no
     * mask file of its own; chroma effects with mode 8 keyed on their colour. An effect whose file
     * cannot be opened is skipped.
     *
     * @param applyAll    false builds nothing
     * @param removeMusic the MV's music is left out (these effects carry none)
     * @return the engine objects, in effect order
     */
    public List<M> load(boolean applyAll, boolean removeMusic) {
        List<M> list = new ArrayList<>();
        if (!applyAll) {
            return list;
        }
        for (BlendEffectObject effect : effects) {
            // createMedia is used only to probe the file. A result that is not a VisualM is
            // skipped, and it is released first when it is not null.
            M media = EnhanceVideoEditor.createMedia(effect.getMediaPath());
            if (!(media instanceof VisualM)) {
                if (media != null) {
                    media.release();
                }
                continue;
            }
            // Duration and size are read before the release two lines down, because the probe
            // object is not used after that.
            int duration = media.getOriginalDuration();
            int width = ((VisualM) media).getBaseWidth();
            int height = ((VisualM) media).getBaseHeight();
            media.release();

            int mixMode;
            String maskPath = null;
            if (effect.getEffectObjectType() == BlendEffectObject.EffectObjectType.MASK) {
                // Example: a MASK effect with MASK_CLIP_TB gets mode 5, and a MASK effect with any
                // other clip type gets 4.
                mixMode = effect.getMaskClipType() == BlendEffectObject.EffectMaskClipType.MASK_CLIP_TB ? 5 : 4;
                // When mask and media share one path, maskPath stays null, and the blend is built
                // with no separate mask file.
                if (!effect.isSameMediaPath()) {
                    maskPath = effect.getMaskMediaPath();
                }
            } else if (effect.getEffectObjectType() == BlendEffectObject.EffectObjectType.CHROMA) {
                mixMode = 8;
            } else {
                mixMode = 2;
            }
            BlendVisualM visual = new BlendVisualM(effect.getMediaPath(), duration, width, height,
                    mixMode, maskPath);
            if (mixMode == 8) {
                visual.setColorKey(effect.getChromaColor());
            }
            // A clip range is set only when the trim end is after the start. Equal values such as
            // 0 and 0 leave the whole file in use.
            if (effect.getTrimEnd() > effect.getTrimStart()) {
                visual.setClipRange(MiscUtils.s2ms(effect.getTrimStart()), MiscUtils.s2ms(effect.getTrimEnd()));
            }
            // Unlike the clip range, the timeline span is set on every visual, whatever its
            // values.
            visual.setTimeline(MiscUtils.s2ms(effect.getTimelineFrom()), MiscUtils.s2ms(effect.getTimelineTo()));
            list.add(visual);
        }
        return list;
    }
}
