/*
 * Declares the parameter set for a shader effect: progress, a vertex source, a shader name,
 * textures by name or as resources, and uniforms by name as ints, float arrays, Matrix4f or
 * UniformValue arrays. Every setter returns EffectParams, so calls can be chained on one instance.
 * serialize turns the stored state into bytes, and getHandle and getName expose its identity.
 */
package com.alvaza.internal.editor.modal;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;

public interface EffectParams {

    float getProgress();

    String getVertexSource();

    String getShaderName();

    String[] getTextureNames();

    float[] getFloatUniform(String name);

    UniformValue[] getUniformValues(String name);

    TextureResource[] getTextureResources();

    int getIntUniform(String name);

    float[] getFloatArrayUniform(String name);

    Matrix4f getMat4Uniform(String name);

    EffectParams setProgress(float progress);

    EffectParams setVertexSource(String source);

    EffectParams setUniform(String name, int value);

    EffectParams setUniform(String name, Matrix4f value);

    EffectParams setUniform(String name, float[] floatValues);

    /**
     * The retained flag is the only difference from the other setUniform overloads.
     */
    EffectParams setUniform(String name, UniformValue[] values, boolean retained);

    EffectParams setTextures(TextureResource[] textures);


    /**
     * An overload of setTextures that takes texture names rather than TextureResource objects.
     */
    EffectParams setTextures(String[] names);

    byte[] serialize();

    EffectParams setFloatArrayUniform(String name, float[] values);

    EffectParams setName(String name);

    String getName();

    int getHandle();

    EffectParams setLabel(String label);
}
