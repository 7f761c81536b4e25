/*
 * Sorts visual items in ascending order of their sort weight; the raw Comparator entry point casts
 * both arguments to VisualM before comparing.
 */
package com.alvaza.internal.editor.modal;

import java.util.Comparator;

class ChildOrderComparator implements Comparator {
    /**
     * @see Comparator#compare(Object, Object)
     */
    public int compareChildren(VisualM a, VisualM b) {
        // Orders by ascending sort weight.
        int diff = Integer.compare(a.getSortWeight(), b.getSortWeight());
        return diff;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareChildren((VisualM) lhs, ((VisualM) rhs));
    }
}
