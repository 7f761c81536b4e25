/*
 * A transition in which both visuals keep their place and overlap instead of moving. onPrepare
 * gives each item MOVE animation with no second rect. The outgoing rect comes from output, then
 * content, then the full frame. The incoming rect is the outgoing item's content rect or the full
 * frame. Each item's X offset is reset to 0 and its Y offset kept.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

public class TOverlap extends Transition2 {
    public static final Parcelable.Creator<TOverlap> CREATOR = new Parcelable.Creator<TOverlap>() {

        @Override
        public TOverlap createFromParcel(Parcel in) {
            TOverlap transition = new TOverlap();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TOverlap[] newArray(int size) {
            return new TOverlap[size];
        }
    };

    private TOverlap() {
        super();
    }

    /**
     * The same order as the other transitions: duration clamp, then initItems, then link.
     */
    public TOverlap(VisualM lhs, VisualM rhs, int duration) {
        super(lhs, rhs);
        setDuration(duration);
        initItems(lhs, rhs);
        link(lhs, rhs);
    }

    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
    }

    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        // Unlike TDown and TLeft, no interpolator is passed here.
        getFromItem().setAnimation(AnimationType.MOVE);
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = resolveFromItem(true).getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        // Resets X to 0 and keeps the current Y offset.
        getFromItem().setOffset(0, getFromItem().getOffsetY());
        getFromItem().setShowRectangle(display, null, getOffsetHigh(), getOffsetLow());

        getToItem().setAnimation(AnimationType.MOVE);
        Rect content = resolveFromItem(true).getContentRect();
        if (content.isEmpty()) {
            content.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getToItem().setShowRectangle(content, null, getOffsetHigh(), getOffsetLow());
        // The incoming visual keeps its Y offset, as the outgoing one does.
        getToItem().setOffset(0, getToItem().getOffsetY());
        return true;
    }
}
