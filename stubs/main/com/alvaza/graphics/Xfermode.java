/*
 * Stand-in for the native renderer's Xfermode (com.alvaza.graphics.Xfermode). There is no native object
 * here, so its pointer is 0.
 */
package com.alvaza.graphics;

public class Xfermode {
    long nativePtr;
}
