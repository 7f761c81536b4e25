package com.alvaza.models;

/**
 * 画布
 * The drawing surface handed to {@link CustomDrawObject#draw(CanvasObject, float)}.
 */
public interface CanvasObject {
}
