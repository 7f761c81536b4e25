/*
 * Collects the parameters of one shader effect through chained setters and flattens them into
 * bytes with serialize. Uniforms live in two separate maps: plain float arrays from
 * setUniform(String, float[]) go to floatUniforms, while int, matrix and float-array values are
 * wrapped in UniformValue arrays and stored with a retained flag in uniformEntries. Each getter
 * reads only one of the two maps, so a value is found only through the getter that matches its
 * setter. Textures start as a single input texture and are written after both uniform maps.
 */
package com.alvaza.internal.audiowave;

import android.renderscript.Matrix4f;

import com.alvaza.customFilter.TextureResource;
import com.alvaza.customFilter.UniformValue;
import com.alvaza.internal.editor.modal.EffectParams;
import com.alvaza.internal.editor.utils.ParcelWrapper;

import java.util.HashMap;
import java.util.Map;

public class ShaderParams implements EffectParams {
    private String label;
    private float progress;
    private String shaderName;
    private String vertexSource;
    private int errorCode = 0;
    private String errorMessage;
    /**
     * Starts at -1 until setHandle assigns a value.
     */
    private int handle;
    /**
     * Where the shader comes from when it is not given inline: type 1 is a file at sourcePath.
     */
    private int sourceType;
    private String sourcePath;
    /**
     * Holds one texture named inputImageTexture until replaced; setTextures with a null or empty
     * name array sets null, not this default.
     */
    private TextureResource[] textures = {new TextureResource("inputImageTexture")};

    /**
     * 普通Uniform参数
     */
    private Map<String, float[]> floatUniforms;
    private Map<String, UniformEntry> uniformEntries;

    public ShaderParams() {
        handle = -1;
        floatUniforms = new HashMap<>();
        uniformEntries = new HashMap<>();
    }

    public ShaderParams setHandle(int handle) {
        this.handle = handle;
        return this;
    }

    public ShaderParams setSource(int type, String path) {
        this.sourceType = type;
        this.sourcePath = path;
        return this;
    }

    @Override
    public EffectParams setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public EffectParams setLabel(String label) {
        this.label = label;
        return this;
    }

    @Override
    public EffectParams setUniform(String name, int value) {
        // Wraps the int as a single UniformValue with retained false; getIntUniform reads it back
        // from element 0.
        return setUniform(name, new UniformValue[]{new UniformValue(value)});
    }

    @Override
    public EffectParams setUniform(String name, Matrix4f value) {
        float[] matrix = value.getArray();
        return setUniform(name, new UniformValue[]{new UniformValue(matrix)});
    }

    @Override
    public EffectParams setUniform(String name, float[] floatValues) {
        // Stored in floatUniforms, not uniformEntries, so getFloatUniform sees it and
        // getFloatArrayUniform does not; a later call with the same name replaces the array.
        floatUniforms.put(name, floatValues);
        return this;
    }

    @Override
    public EffectParams setFloatArrayUniform(String name, float[] values) {
        return setUniform(name, new UniformValue[]{new UniformValue(values)});
    }

    public EffectParams setUniform(String name, UniformValue[] values) {
        return setUniform(name, values, false);
    }

    @Override
    public EffectParams setTextures(TextureResource[] textures) {
        this.textures = textures;
        return this;
    }

    @Override
    public EffectParams setUniform(String name, UniformValue[] values, boolean retained) {
        // A null or empty array is ignored and any earlier entry under that name stays; otherwise
        // the new entry replaces the old one.
        if (values != null && values.length > 0) {
            uniformEntries.put(name, new UniformEntry(retained, values));
        }
        return this;
    }

    @Override
    public EffectParams setTextures(String[] names) {
        if (names != null && names.length > 0) {
            textures = new TextureResource[names.length];
            int index = 0;
            for (String name : names) {
                textures[index++] = new TextureResource(name);
            }
        } else {
            textures = null;
        }
        return this;
    }

    @Override
    public UniformValue[] getUniformValues(String name) {
        // Returns null for a name never set through the UniformValue setters.
        if (uniformEntries.containsKey(name)) {
            return uniformEntries.get(name).value;
        }
        return null;
    }

    @Override
    public Matrix4f getMat4Uniform(String name) {
        UniformValue[] values = getUniformValues(name);
        if (values != null && values.length > 0) {
            return values[0].getMat4Value();
        }
        return null;
    }

    @Override
    public float[] getFloatUniform(String name) {
        return floatUniforms.get(name);
    }

    @Override
    public float[] getFloatArrayUniform(String name) {
        UniformValue[] values = getUniformValues(name);
        if (values != null && values.length > 0) {
            return values[0].getFloatArrayValue();
        }
        return null;
    }

    @Override
    public int getIntUniform(String name) {
        UniformValue[] values = getUniformValues(name);
        if (values != null && values.length > 0) {
            // Only the first value is read; an unknown name returns 0, which looks the same as a
            // stored 0.
            return values[0].getIntegerValue();
        }
        return 0;
    }

    @Override
    public TextureResource[] getTextureResources() {
        return textures;
    }

    @Override
    public String[] getTextureNames() {
        // Null or empty textures give null rather than an empty array.
        if (textures != null && textures.length > 0) {
            String[] names = new String[textures.length];
            for (int i = 0; i < textures.length; i++) {
                names[i] = textures[i].getTextureName();
            }
            return names;
        }
        return null;
    }

    @Override
    public EffectParams setName(String name) {
        this.shaderName = name;
        return this;
    }
    @Override
    public String getShaderName() {
        return shaderName;
    }

    @Override
    public float getProgress() {
        return progress;
    }


    @Override
    public String getName() {
        // Returns the label from setLabel, not the name from setName.
        return label;
    }

    @Override
    public int getHandle() {
        return handle;
    }

    @Override
    public EffectParams setVertexSource(String source) {
        this.vertexSource = source;
        return this;
    }

    @Override
    public String getVertexSource() {
        return vertexSource;
    }

    /**
     * The message is serialized only when code is nonzero.
     */
    public void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }

    /**
     * Pairs a uniform's value array with the retained flag passed to setUniform.
     */
    private class UniformEntry {
        public final boolean retained;
        public final UniformValue[] value;

        public UniformEntry(boolean retained, UniformValue[] value) {
            this.retained = retained;
            this.value = value;
        }
    }

    @Override
    public byte[] serialize() {
        // The bytes are produced inside try, so release in finally follows them and also runs when
        // a write throws.
        final ParcelWrapper wrapper = ParcelWrapper.obtain();
        try {
            // The reader depends on this order: handle, label, progress, vertexSource, shaderName,
            // errorCode, optional errorMessage, floatUniforms, uniforms, textures, source type and
            // path.
            wrapper.writeInt(handle);
            wrapper.writeString(label);
            wrapper.writeFloat(progress);
            wrapper.writeString(vertexSource);
            wrapper.writeString(shaderName);
            wrapper.writeInt(errorCode);
            // For an errorCode of 0 no string follows, and the next field is floatUniforms.
            if (errorCode != 0) {
                wrapper.writeString(errorMessage);
            }
            wrapper.writeObject((Object) floatUniforms);
            writeUniforms(wrapper);
            writeTextures(wrapper);
            wrapper.writeInt(sourceType);
            wrapper.writeString(sourcePath);

            return wrapper.toBytes();
        } finally {
            wrapper.release();
        }
    }


    private void writeUniforms(ParcelWrapper wrapper) {
        // Entries follow HashMap iteration order, which is not defined, so only the written name
        // ties each block to its uniform.
        wrapper.writeInt(uniformEntries.size());
        for (Map.Entry<String, UniformEntry> itemSet : uniformEntries.entrySet()) {
            wrapper.writeString(itemSet.getKey());
            UniformEntry entry = itemSet.getValue();
            UniformValue[] values = entry.value;
            wrapper.writeBoolean(entry.retained);
            if (values != null && values.length > 0) {
                wrapper.writeInt(values.length);
                for (UniformValue value : values) {
                    // A null element is written as UniformValue(0), so its record still has all
                    // four fields.
                    if (value == null) {
                        value = new UniformValue(0);
                    }
                    wrapper.writeInt(value.getTimelineFrom());
                    wrapper.writeInt(value.getTimelineTo());
                    // The interpolation is written as its enum ordinal, so reordering that enum
                    // changes what stored bytes mean.
                    wrapper.writeInt(value.getInterpolation().ordinal());
                    wrapper.writeObject(value.getValue());
                }
            } else {
                // -1 marks an empty value list
                wrapper.writeInt(-1);
            }
        }
    }

    private void writeTextures(ParcelWrapper wrapper) {
        // A count of -1 stands for null or empty textures and 0 is never written; otherwise each
        // texture writes its own fields after the count.
        if (textures != null && textures.length > 0) {
            wrapper.writeInt(textures.length);
            for (TextureResource texture : textures) {
                texture.writeParcel(wrapper);
            }
        } else
            wrapper.writeInt(-1);
    }
}
