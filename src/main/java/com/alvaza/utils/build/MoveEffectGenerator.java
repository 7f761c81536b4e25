/*
 * Builds animation entries for a span given in seconds: one static entry covering the whole span,
 * then move entries that start every durationMs and last half of it. Each move entry maps the unit
 * rectangle onto a copy shrunk to 0.666 about its centre, using the shared
 * AnimationEffectFactory.matrix.
 */
package com.alvaza.utils.build;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义一种一直放大的效果
 */
class MoveEffectGenerator implements AnimationEffectFactory.EffectBuilder {

    private int durationMs = 500;//默认放大持续时间

    public MoveEffectGenerator() {
    }

    @Override
    public List<AnimationEffects> build(final float start, final float end, EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<>();
        // Seconds become whole milliseconds, e.g. 1.5 becomes 1500; any fraction of a millisecond
        // is truncated.
        int from = (int) (start * 1000);
        int to = (int) (end * 1000);

        //默认缩放一直进行
        AnimationEffects ae = new AnimationEffects(VisualM.AnimationType.STATIC, from, to);
        result.add(ae);

        // With 500 ms and a span of 0..1200, moves cover 0..250, 500..750 and 1000..1200, the last
        // one cut off at the span's end.
        for (int i = from; i < to; ) {

            int startTime = i;
            int endTime = Math.min(to, startTime + durationMs / 2);

            ae = new AnimationEffects(durationMs / 2, VisualM.AnimationType.MOVE, startTime, endTime);

            RectF rectF = new RectF(0f, 0f, 1.0f, 1.0f);

            RectF m = new RectF(rectF);
            AnimationEffectFactory.matrix.reset();
            AnimationEffectFactory.matrix.setScale(0.666f, 0.666f, 0.5f, 0.5f);
            // m becomes the rectangle shrunk about (0.5, 0.5), about 0.167..0.833 on each axis,
            // and the move runs from the full rectangle to it.
            AnimationEffectFactory.matrix.mapRect(m, rectF);

            ae.setRects(rectF, m);
            ae.setRange(0, durationMs / 2);
            ae.setEase(100, 100, 20);

            result.add(ae);

            i += durationMs;
        }

        return result;
    }
}
