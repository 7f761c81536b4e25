package com.alvaza.customFilter;

import android.renderscript.Matrix4f;

import com.alvaza.internal.editor.modal.VisualM;

/**
 * One value of a shader uniform over a timeline range: an int, or a float array (a mat4 is kept
 * as its 16 floats).
 */
public class UniformValue {
    private int timelineFrom;
    private int timelineTo;
    private VisualM.Interpolator interpolation = VisualM.Interpolator.LINER;
    private Object value;

    public UniformValue(int value) {
        this.value = value;
    }

    public UniformValue(float[] value) {
        this.value = value;
    }

    public int getTimelineFrom() {
        return timelineFrom;
    }

    public int getTimelineTo() {
        return timelineTo;
    }

    public VisualM.Interpolator getInterpolation() {
        return interpolation;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 0 when the value is not an int.
     */
    public int getIntegerValue() {
        return value instanceof Integer ? (Integer) value : 0;
    }

    /**
     * null when the value is not a float array.
     */
    public float[] getFloatArrayValue() {
        return value instanceof float[] ? (float[]) value : null;
    }

    /**
     * null unless the value holds 16 floats.
     */
    public Matrix4f getMat4Value() {
        float[] array = getFloatArrayValue();
        if (array != null && array.length == 16) {
            return new Matrix4f(array);
        }
        return null;
    }
}
