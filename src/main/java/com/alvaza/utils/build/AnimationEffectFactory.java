/*
 * Maps an effect item to the list of animation effects that spans its start and end times.
 * Built-in effect types are looked up in a static registry that is filled once when the class
 * loads. An item whose effect id is anything other than -1 instead gets a new custom generator
 * built from that id and its config. Both paths return null when the start is not before the end,
 * and the built-in path also returns null when no builder is registered for the type.
 */
package com.alvaza.utils.build;

import android.graphics.Matrix;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.EffectType;
import com.alvaza.models.internal.EffectItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnimationEffectFactory {

    static Matrix matrix = new Matrix();

    /**
     * Written only through the private register method, which the static block calls, so the
     * registry is fixed after class load.
     */
    private static Map<EffectType, EffectBuilder> builders = new HashMap<>();

    static {
        register(EffectType.AWAKENE, new MoveEffectGenerator());
        register(EffectType.HEARTBEAT, new ShrinkMoveAnimationProvider());
        register(EffectType.TREMBLE, new TrembleEffectGenerator());
        register(EffectType.SPOTLIGHT, new RandomEffectGenerator());
    }

    private static void register(EffectType type, EffectBuilder builder) {
        builders.put(type, builder);
    }

    public static List<AnimationEffects> create(EffectItem resourceStore) {
        // An id of -1 marks a built-in type; a null type with id -1 matches neither branch and
        // falls through to null.
        if (resourceStore.getEffectType() != null && resourceStore.getEffectId() == -1) {
            EffectBuilder builder = builders.get(resourceStore.getEffectType());
            if (resourceStore.getStartTime() < resourceStore.getEndTime() && builder != null) {
                return builder.build(resourceStore.getStartTime(), resourceStore.getEndTime(), resourceStore);
            }
        } else if (resourceStore.getEffectId() != -1) {
            EffectBuilder b = new CustomEffectGenerator(resourceStore.getEffectId(), resourceStore.getEffectConfig());
            if (resourceStore.getStartTime() < resourceStore.getEndTime()) {
                return b.build(resourceStore.getStartTime(), resourceStore.getEndTime(), resourceStore);
            }
        }
        return null;
    }

    public interface EffectBuilder {
        List<AnimationEffects> build(float start, float end, EffectResourceStore resourceStore);
    }

}
