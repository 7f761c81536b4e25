/*
 * An immutable value object. AETemplateUtils.parseAE fills every field from one "text" entry of
 * the config, applying its defaults there, and AETemplateInfo indexes it by getName.
 */
package com.rd.veuisdk.ae.model;

import android.graphics.Paint;

/**
 * One "ReplaceableText*" layer of an AE template: its default text, font and the box the text
 * is drawn into (px, the size of the layer's image in the animation).
 */
public class AETextLayerInfo {
    private final String name;
    private final String textContent;
    /**
     * null when the config entry names no font.
     */
    private final String ttfPath;
    private final int width;
    private final int height;
    private final float textSize;
    /**
     * A packed ARGB colour as returned by Color.parseColor; white when the config gives none.
     */
    private final int textColor;
    /**
     * Taken from the config's left, center or right, upper-cased to the matching Paint.Align
     * constant.
     */
    private final Paint.Align align;

    public AETextLayerInfo(String name, String textContent, String ttfPath, int width, int height,
                           float textSize, int textColor, Paint.Align align) {
        this.name = name;
        this.textContent = textContent;
        this.ttfPath = ttfPath;
        this.width = width;
        this.height = height;
        this.textSize = textSize;
        this.textColor = textColor;
        this.align = align;
    }

    public String getName() {
        return name;
    }

    /**
     * 默认文字
     */
    public String getTextContent() {
        return textContent;
    }

    /**
     * 字体文件，null 为默认字体
     */
    public String getTtfPath() {
        return ttfPath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Largest text size (px); longer texts are drawn smaller to fit the box.
     */
    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public Paint.Align getAlign() {
        return align;
    }
}
