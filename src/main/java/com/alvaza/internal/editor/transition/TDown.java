/*
 * A transition where the outgoing visual slides down out of the frame and the incoming one comes
 * in from above. onPrepare picks the outgoing rect from output, then content, then the full frame,
 * and moves it down by getOffsetLow() minus its top edge. The incoming rect is the outgoing item's
 * content rect, or the full frame, shifted up by the same amount. Both items animate with MOVE and
 * the transition's interpolator.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

public class TDown extends Transition2 {
    public static final Parcelable.Creator<TDown> CREATOR = new Parcelable.Creator<TDown>() {
        @Override
        public TDown createFromParcel(Parcel in) {
            TDown transition = new TDown();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TDown[] newArray(int size) {
            return new TDown[size];
        }
    };

    private TDown() {
        super();
    }

    public TDown(VisualM lhs, VisualM rhs, int duration) {
        super(lhs, rhs);
        setDuration(duration);
        initItems(lhs, rhs);
        link(lhs, rhs);
    }

    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
    }

    /**
     * With getOffsetHigh() 720, getOffsetLow() 1280 and display (0,0,720,1280), off is 0. The
     * outgoing item gets display and (0,1280,720,2560). The incoming item gets (0,-1280,720,0) as
     * its first rect and (0,0,720,1280) as its second.
     */
    @Override
    public boolean onPrepare(EnhanceVideoEditor editor) {
        getFromItem().setAnimation(AnimationType.MOVE, interpolator);
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = vm.getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        final int off = display.top;
        Rect move = new Rect(display);
        move.offset(0, getOffsetLow() - off);
        getFromItem().setShowRectangle(display, move, getOffsetHigh(), getOffsetLow());

        getToItem().setAnimation(AnimationType.MOVE, interpolator);
        VisualM vmItem = resolveFromItem(true);
        Rect to = vmItem.getContentRect();
        Rect start = null;
        // start is copied before to is shifted, so it keeps the unshifted position. A non-empty to
        // is the rect returned by getContentRect and is shifted in place.
        if (to.isEmpty()) {
            start = new Rect(0, 0, getOffsetHigh(), getOffsetLow());
            to = new Rect(start);
        } else {
            start = new Rect(to);
        }
        to.offset(0, -getOffsetLow() + off);
        getToItem().setShowRectangle(to, start, getOffsetHigh(), getOffsetLow());
        return true;
    }
}
