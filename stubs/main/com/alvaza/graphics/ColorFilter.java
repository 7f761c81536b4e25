/*
 * Stand-in for the native renderer's ColorFilter (com.alvaza.graphics.ColorFilter). There is no native object
 * here, so its pointer is 0.
 */
package com.alvaza.graphics;

public class ColorFilter {
    long nativePtr;
}
