/*
 * Stand-in for the native renderer's Path (com.alvaza.graphics.Path). There is no native object
 * here, so its instance is 0.
 */
package com.alvaza.graphics;

public class Path {

    long getNativeInstance() {
        return 0;
    }
}
