/*
 * Stand-in for the native renderer's matrix (com.alvaza.graphics.Matrix): the same transforms as
 * android.graphics.Matrix, which it extends.
 */
package com.alvaza.graphics;

public class Matrix extends android.graphics.Matrix {

    public Matrix() {
    }
}
