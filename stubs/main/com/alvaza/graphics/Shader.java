/*
 * Stand-in for the native renderer's Shader (com.alvaza.graphics.Shader). There is no native object
 * here, so its instance is 0.
 */
package com.alvaza.graphics;

public class Shader {

    long getNativeInstance() {
        return 0;
    }
}
