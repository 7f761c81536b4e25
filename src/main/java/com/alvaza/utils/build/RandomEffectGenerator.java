/*
 * Builds a flashing pattern over a span: 100 ms entries with value 0 alternate with 200 ms entries
 * that carry a value from 1 to 31. The values are read from the given store when it holds a short
 * array, and are otherwise generated and saved there, so later builds with the same store repeat
 * the pattern.
 */
package com.alvaza.utils.build;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 自定义分段随机闪屏效果
 */
class RandomEffectGenerator implements AnimationEffectFactory.EffectBuilder {

    private int shortMs = 100;//短时间的效果
    private int longMs = 200;//长时间效果

    /**
     * The field is static, so each new instance replaces the generator that all instances use.
     */
    private static Random random;

    public RandomEffectGenerator() {
        random = new Random();
    }

    @Override
    public List<AnimationEffects> build(final float start, final float end, EffectResourceStore store) {
        List<AnimationEffects> result = new ArrayList<>();

        int to = (int) (end * 1000);
        int from = (int) (start * 1000);
        int left = to - from;

        short[] data = null;
        if (store != null) {
            try {
                // If the stored data is missing or is not a short array, the cast or read fails
                // and fresh values are made below.
                data = (short[]) store.getData();
            } catch (Exception e) {
                data = null;
            }
        }
        if (data == null) {
            // One value per 300 ms pair, e.g. a 1000 ms span gives 3 values; a span under 300 ms
            // gives an empty list.
            int count = left / (shortMs + longMs);
            if (count <= 0) {
                return result;
            }

            data = new short[count];
            for (int i = 0; i < data.length; i++) {
                data[i] = nextSample();
            }

            if (store != null) {
                store.setData(data);//保存数据
            }
        }

        // For 0..1000 ms this yields 0..100 off, 100..300 on, 300..400, 400..600, 600..700,
        // 700..900, and then the trailing off entry 900..1000.
        for (int i = 0; i < data.length && from < to; i++) {
            AnimationEffects ae = new AnimationEffects(65552, 0, from, Math.min(from + shortMs, to));
            result.add(ae);
            from += shortMs;

            if (from < to) {
                ae = new AnimationEffects(65552,
                        data[i], from, Math.min(from + longMs, to));
                // The range is split evenly across the 200 ms segment, 100 and 100.
                ae.setRange(longMs / 2, longMs / 2);

                result.add(ae);
                from += longMs;
            }
        }

        if (data.length > 0 && from < to) {
            AnimationEffects ae = new AnimationEffects(65552, 0, from, Math.min(from + shortMs, to));
            result.add(ae);
        }
        return result;
    }

    //随机生成一个1~31之间的值
    private short nextSample() {
        // Zero is drawn again, so a long entry never takes the value 0 that the short entries use.
        short result = 0;
        do {
            result = (short) random.nextInt(32);
        } while (result == 0);
        return result;
    }
}
