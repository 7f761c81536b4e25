/*
 * Lets a loader ask a category for its id and hand it the items loaded for it.
 */
package com.rd.veuisdk.model;

import java.util.List;

/**
 * A category (sort) of network resources, holding the items loaded for it.
 */
public interface ISortApi {
    String getId();

    void setDataList(List list);
}
