/*
 * Holds one parsed AE template. The animation path, frame rate and music are fixed at
 * construction. The background and blend lists are handed out live, so the parser fills them in
 * place. Text layers are keyed by name, in the order they were added.
 */
package com.rd.veuisdk.ae.model;

import com.alvaza.Music;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.BlendEffectObject;
import com.alvaza.models.MediaObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AE template as read by {@link com.rd.veuisdk.ae.AETemplateUtils#parseAE(String)}: the
 * animation JSON, frame rate, music, background media, blend effects and text layers. The
 * loaded animation is set once it is read.
 */
public class AETemplateInfo {
    private final String dataPath;
    private final int frameRate;
    private final Music music;
    /**
     * Mutable and returned as is by their getters; callers add to these lists directly.
     */
    private final List<BackgroundMedia> background = new ArrayList<>();
    private final List<BlendEffectObject> blendEffectObject = new ArrayList<>();
    /**
     * LinkedHashMap keeps config order. A layer whose name repeats replaces the earlier one in
     * place.
     */
    private final Map<String, AETextLayerInfo> textLayers = new LinkedHashMap<>();
    private AEFragmentInfo aeFragmentInfo;

    public AETemplateInfo(String dataPath, int frameRate, Music music) {
        this.dataPath = dataPath;
        this.frameRate = frameRate;
        this.music = music;
    }

    /**
     * 动画 json
     */
    public String getDataPath() {
        return dataPath;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * 模板配乐，null 为没有
     */
    public Music getMusic() {
        return music;
    }

    public List<BackgroundMedia> getBackground() {
        return background;
    }

    public List<BlendEffectObject> getBlendEffectObject() {
        return blendEffectObject;
    }

    public void addTextLayer(AETextLayerInfo layer) {
        textLayers.put(layer.getName(), layer);
    }

    /**
     * The text layer of that name in the template config, or null.
     */
    public AETextLayerInfo getTargetAETextLayer(String layerName) {
        return textLayers.get(layerName);
    }

    /**
     * @param loadAll callers pass false; the info holds whatever layers the loader gave
     */
    public void setAEFragmentInfo(boolean loadAll, AEFragmentInfo info) {
        // loadAll is not read. The info is stored as given and replaces any earlier one.
        this.aeFragmentInfo = info;
    }

    public AEFragmentInfo getAEFragmentInfo() {
        return aeFragmentInfo;
    }

    /**
     * A background medium of the template (image or video), shown under the animation.
     */
    public static class BackgroundMedia {
        private final String path;

        public BackgroundMedia(String path) {
            this.path = path;
        }

        /**
         * @return the medium, or null when the file is no image or video
         */
        public MediaObject toMediaObject() {
            // Builds a new MediaObject on each call; nothing is kept.
            try {
                return new MediaObject(path);
            } catch (InvalidArgumentException e) {
                // Only InvalidArgumentException becomes null; any other exception reaches the
                // caller.
                return null;
            }
        }
    }
}
