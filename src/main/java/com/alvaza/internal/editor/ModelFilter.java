package com.alvaza.internal.editor;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.BlendVisualM;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.SEO;

/** 该类用于接收媒体对象的实现. **/
public interface ModelFilter {

    /**
     * 添加媒体对象.
     * 
     * @param obj
     *            媒体对象
     * @return 如果添加成功,则返回true,否则返回false.
     */
    boolean addMedia(M obj);

    default boolean addVisual(BlendVisualM visual) {
        return addMedia(visual);
    }

    default boolean addEffect(AnimationEffects effect) {
        return addMedia(effect);
    }

    default boolean addObject(SEO object) {
        return addMedia(object);
    }
}
