package com.alvaza.internal.editor.modal;

import com.alvaza.internal.editor.EnhanceVideoEditor;

/**
 * An item that lays itself out again when the output size changes.
 */
public interface EffectHost {
    void onSizeChanged(int width, int height, EnhanceVideoEditor editor);
}
