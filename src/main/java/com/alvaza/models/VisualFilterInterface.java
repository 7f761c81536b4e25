package com.alvaza.models;

import com.alvaza.exception.InvalidArgumentException;

import java.util.List;

/**
 * 滤镜接口
 * Every change replaces the whole filter list.
 */
public interface VisualFilterInterface {

    /**
     * 设置滤镜列表
     */
    void changeFilterList(List<VisualFilterConfig> list) throws InvalidArgumentException;

    /**
     * 设置单个滤镜
     *
     * @param id     滤镜id
     * @param params 参数
     */
    void changeFilter(int id, float... params) throws InvalidArgumentException;

    /**
     * 设置单个滤镜
     */
    void changeFilter(VisualFilterConfig config) throws InvalidArgumentException;

    /**
     * @return 当前滤镜列表
     */
    List<VisualFilterConfig> getFilterList();
}
