package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

/**
 * Overlap transition: both visuals keep fixed rects, with no second rect, and only their offsets
 * differ.
 */
public class TOverlap extends Transition2 {
    public static final Parcelable.Creator<TOverlap> CREATOR = new Parcelable.Creator<TOverlap>() {

        @Override
        public TOverlap createFromParcel(Parcel in) {
            TOverlap translition = new TOverlap();
            translition.readFromParcel(in);
            return translition;
        }

        @Override
        public TOverlap[] newArray(int size) {
            return new TOverlap[size];
        }
    };

    private TOverlap() {
        super();
    }

    public TOverlap(VisualM lhs, VisualM rhs, int duration) {
        super(lhs, rhs);
        setDuration(duration);
        setVisuals(lhs, rhs);
        bindVisuals(lhs, rhs);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(duration, 15);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {
        getFromVisual().setAnimationType(AnimationType.MOVE);
        VisualM vm = resolveFromOverride(true);
        Rect display = vm.getDisplayRect();
        // Falls back from the display rect to the content rect, and then to the full frame.
        if (display.isEmpty())
            display = resolveFromOverride(true).getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getWidth(), getHeight());
        }
        getFromVisual().setOffset(0, getFromVisual().getOffsetY());
        getFromVisual().setRects(display, null, getWidth(), getHeight());

        getToVisual().setAnimationType(AnimationType.MOVE);
        Rect content = resolveFromItem(true).getContentRect();
        if (content.isEmpty()) {
            content.set(0, 0, getWidth(), getHeight());
        }
        getToVisual().setRects(content, null, getWidth(), getHeight());
        // The incoming visual's Y offset is passed as the first argument, and 0 as the second.
        getToVisual().setOffset(getToVisual().getOffsetY(), 0);
        return true;
    }
}
