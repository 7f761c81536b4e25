/*
 * Adds to TransitionM a helper that gives both item copies the same bounds and crop, skipping a
 * null side; it goes through getFromItem and getToItem, so it acts on the stored copies, never on
 * overrides.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;

/**
 * Base of the transitions in package transition: each lays out the two item copies in
 * onPrepare(editor).
 */
public abstract class Transition2 extends TransitionM {
    protected Transition2() {
        super();
    }

    protected Transition2(VisualM fromMedia, VisualM toMedia) {
        super(fromMedia, toMedia);
    }

    /**
     * Gives both item copies the same pair of rects.
     */
    protected void initRects(Rect bounds, Rect crop) {
        if (getFromItem() != null) {
            getFromItem().setRects(bounds, crop);
        }
        if (getToItem() != null) {
            getToItem().setRects(bounds, crop);
        }
    }
}
