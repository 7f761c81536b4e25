package com.alvaza.internal.editor;

import com.alvaza.internal.editor.modal.M;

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

}
