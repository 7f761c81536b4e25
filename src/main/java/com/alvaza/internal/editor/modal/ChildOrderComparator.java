package com.alvaza.internal.editor.modal;

import java.util.Comparator;

class ChildOrderComparator implements Comparator {
    /**
     * @see Comparator#compare(Object, Object)
     */
    public int compareChildren(VisualM a, VisualM b) {
        // Returns 1 when a's sort weight is greater and 0 otherwise. It never returns a negative
        // value.
        int diff = (a.getSortWeight() > b.getSortWeight()) ? 1 : 0;
        return diff;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareChildren((VisualM) lhs, ((VisualM) rhs));
    }
}
