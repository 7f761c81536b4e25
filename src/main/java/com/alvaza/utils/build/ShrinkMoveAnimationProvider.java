package com.alvaza.utils.build;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 小移镜
 */
class ShrinkMoveAnimationProvider implements AnimationEffectFactory.EffectBuilder {
    private int duration = 500;

    public ShrinkMoveAnimationProvider() {
    }

    @Override
    public List<AnimationEffects> build(float timelineFrom, float timelineTo, EffectResourceStore es) {
        List<AnimationEffects> animationEffectsList = new ArrayList<>();
        // Timeline bounds arrive in seconds and are stored as integer milliseconds, so 1.2345 s
        // becomes 1234.
        AnimationEffects animationEffects = new AnimationEffects(duration, VisualM.AnimationType.MOVE, (int) (timelineFrom * 1000), (int) (timelineTo * 1000));
        RectF full = new RectF(0, 0, 1, 1);
        RectF shrunk = new RectF(full);
        AnimationEffectFactory.matrix.reset();
        // Scaling the unit rect by 0.7 about its centre gives shrunk = (0.15, 0.15, 0.85, 0.85).
        AnimationEffectFactory.matrix.setScale(0.7F, 0.7F, 0.5F, 0.5F);
        AnimationEffectFactory.matrix.mapRect(shrunk, full);
        // Shrinks twice, snapping back to full size at the same key time, then holds full size
        // until the end of duration.
        animationEffects.addClipPoint(full, 0);
        animationEffects.addClipPoint(shrunk, 100);
        animationEffects.addClipPoint(full, 100);
        animationEffects.addClipPoint(shrunk, 200);
        animationEffects.addClipPoint(full, 200);
        animationEffects.addClipPoint(full, duration);
        animationEffectsList.add(animationEffects);

        return animationEffectsList;
    }
}
