/*
 * A mutable holder for one text layer. It pairs the layer's template config with its layer in the
 * loaded animation, and adds the current text, the chosen font and the MediaObject the text was
 * rendered into. Every field stays null or 0 until its setter runs.
 */
package com.rd.veuisdk.model;

import com.alvaza.models.AEFragmentInfo;
import com.alvaza.models.MediaObject;
import com.rd.veuisdk.ae.model.AETextLayerInfo;

/**
 * The text shown on one text layer of an AE template: the text, its font and the image it is
 * drawn into.
 */
public class AETextMediaInfo {
    private AETextLayerInfo aeTextLayerInfo;
    private AEFragmentInfo.LayerInfo layerInfo;
    private String text;
    private String ttf;
    private int ttfIndex;
    private MediaObject textMediaObj;

    /**
     * The config entry and the animation layer are set together in one call, so they always change
     * as a pair.
     */
    public void setAETextLayerInfo(AETextLayerInfo aeTextLayerInfo, AEFragmentInfo.LayerInfo layerInfo) {
        this.aeTextLayerInfo = aeTextLayerInfo;
        this.layerInfo = layerInfo;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * @param ttf   font file, null for the default font
     * @param index the font's position in a font list
     */
    public void setTtf(String ttf, int index) {
        this.ttf = ttf;
        this.ttfIndex = index;
    }

    public String getTtf() {
        return ttf;
    }

    public void setTextMediaObj(MediaObject textMediaObj) {
        this.textMediaObj = textMediaObj;
    }

    public MediaObject getTextMediaObj() {
        return textMediaObj;
    }
}
