/*
 * Effect builder that returns a single-item list with one AnimationEffects for the configured
 * filter id. start and end are converted from seconds to milliseconds.
 */
package com.alvaza.utils.build;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.VisualFilterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect of a given filter id over the time range, with the parameters of its filter config.
 */
class CustomEffectGenerator implements AnimationEffectFactory.EffectBuilder {

    private final int effectId;
    private final VisualFilterConfig config;

    public CustomEffectGenerator(int effectId, VisualFilterConfig config) {
        this.effectId = effectId;
        this.config = config;
    }

    @Override
    public List<AnimationEffects> build(float start, float end, EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<>();
        // The casts truncate instead of rounding, so 1.2349 s gives 1234 ms, unlike MiscUtils.s2ms
        // which gives 1235. A null config passes null parameters.
        result.add(new AnimationEffects(effectId, config != null ? config.build() : null,
                (int) (start * 1000), (int) (end * 1000)));
        return result;
    }
}
