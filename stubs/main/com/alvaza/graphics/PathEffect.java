/*
 * Stand-in for the native renderer's PathEffect (com.alvaza.graphics.PathEffect). There is no native object
 * here, so its pointer is 0.
 */
package com.alvaza.graphics;

public class PathEffect {
    long nativePtr;
}
