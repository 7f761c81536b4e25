package com.alvaza.internal.editor;

import com.alvaza.internal.editor.modal.MediaObject2;

/** 该类用于过滤规则实现. **/
public interface ModelFilter {

    /**
     * 过滤器规则.
     * 
     * @param obj
     *            过滤对象
     * @return 如果满足规则,则返回true,否则返回false.
     */
    boolean accept(MediaObject2 obj);
}
