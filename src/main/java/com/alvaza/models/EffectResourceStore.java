/*
 * Holds one untyped value for an effect: it is null until setData is called, and callers cast what
 * getData returns to the type they stored.
 */
package com.alvaza.models;

/**
 * Per-effect cache of generated data (for example random samples), so an effect looks the same
 * on every build.
 */
public class EffectResourceStore {
    private Object mData;

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        mData = data;
    }
}
