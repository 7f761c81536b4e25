/*
 * Builds one MOVE animation that shakes the frame sideways between two times given in seconds. The
 * key frames are offset 0.02 of the unit rect and timed from the effect start.
 */
package com.alvaza.utils.build;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * "TREMBLE": the frame shakes by short moves left and right around its place.
 */
class TrembleEffectGenerator implements AnimationEffectFactory.EffectBuilder {

    private int stepMs = 100;//每次抖动时长

    public TrembleEffectGenerator() {
    }

    @Override
    public List<AnimationEffects> build(float start, float end, EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<>();
        int from = (int) (start * 1000);
        int to = (int) (end * 1000);
        AnimationEffects ae = new AnimationEffects(to - from, VisualM.AnimationType.MOVE, from, to);
        RectF center = new RectF(0f, 0f, 1.0f, 1.0f);
        RectF left = new RectF(center);
        left.offset(-0.02f, 0f);
        RectF right = new RectF(center);
        right.offset(0.02f, 0f);
        // centre, left, centre, right ... one key frame per step
        int n = 0;
        // For 0 to 0.35 s this gives centre at 0, left at 100, centre at 200 and right at 300,
        // then the closing centre at 350. With equal times, only the closing point at 0 is added.
        for (int t = 0; t < to - from; t += stepMs, n++) {
            ae.addClipPoint(n % 2 == 0 ? center : (n % 4 == 1 ? left : right), t);
        }
        ae.addClipPoint(center, to - from);
        result.add(ae);
        return result;
    }
}
