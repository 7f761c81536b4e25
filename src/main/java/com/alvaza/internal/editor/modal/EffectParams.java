package com.alvaza.internal.editor.modal;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;

/**
 * Parameters for a shader effect. The setters return EffectParams, so calls can be chained. The
 * String arguments act as keys for uniform, float or matrix entries.
 */
public interface EffectParams {

    float getFloat();

    String getVertexSource();

    String getFragmentSource();

    String[] getStringValues();

    float[] getFloatValues(String file);

    UniformValue[] getUniformValues(String file);

    TextureResource[] getTextures();

    int getInt(String name);

    float[] getFloatArray(String name);

    Matrix4f getMatrix(String name);

    EffectParams setFloat(float value);

    EffectParams setVertexSource(String source);

    EffectParams setInt(String name, int value);

    EffectParams setMatrix(String name, Matrix4f matrix4f);

    EffectParams setFloatValues(String file, float[] floats);

    EffectParams setUniformValues(String file, UniformValue[] uniformValues, boolean override);

    EffectParams setTextures(TextureResource[] textures);


    EffectParams setStringValues(String[] stringValues);

    byte[] serialize();

    EffectParams setFloatArray(String uniformName, float[] values);

    EffectParams setName(String name);

    String getName();

    int getIndex();

    EffectParams removeValue(String type);
}
