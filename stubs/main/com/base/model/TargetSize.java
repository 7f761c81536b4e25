/*
 * Stand-in: part of the vendor AE layer renderer, which cannot be had here. The size a layer
 * bitmap is wanted at, as the renderer hands it to its LayerSource.
 */
package com.base.model;

public class TargetSize {
    private int width;
    private int height;
    /**
     * Longest side wanted; 0 or less means no limit.
     */
    public int maxSize;

    public TargetSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
