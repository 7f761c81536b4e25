/*
 * Wraps shader EffectParams fixed at construction and exposes them only through getFilterInternl,
 * so the wrapper itself never changes.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.modal.EffectParams;

/**
 * 自定义滤镜
 * Wraps the shader parameters that are registered with the preview as a custom filter.
 */
public class VisualCustomFilter {
    private final EffectParams mFilter;

    public VisualCustomFilter(EffectParams filter) {
        mFilter = filter;
    }

    /**
     * @hide
     */
    public EffectParams getFilterInternl() {
        return mFilter;
    }
}
