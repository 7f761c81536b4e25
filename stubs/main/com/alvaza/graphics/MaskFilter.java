/*
 * Stand-in for the native renderer's MaskFilter (com.alvaza.graphics.MaskFilter). There is no native object
 * here, so its pointer is 0.
 */
package com.alvaza.graphics;

public class MaskFilter {
    long nativePtr;
}
