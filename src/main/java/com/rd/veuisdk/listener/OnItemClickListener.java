/*
 * A click callback that receives the adapter position and the clicked item.
 */
package com.rd.veuisdk.listener;

public interface OnItemClickListener<T> {
    void onItemClick(int position, T item);
}
