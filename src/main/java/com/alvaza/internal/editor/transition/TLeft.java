/*
 * A transition where the outgoing visual slides off to the left and the incoming one enters from
 * the right. Both rects fall back to the full frame when empty. For media type 2 with no crop and
 * a rect covering the whole frame, the rect is first fitted to the frame's aspect. On the outgoing
 * side the fitted output's left overhang becomes fromGap, which widens both slides. Both items
 * then animate with MOVE and the transition's interpolator.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

public class TLeft extends Transition2 {
    public static final Parcelable.Creator<TLeft> CREATOR = new Parcelable.Creator<TLeft>() {

        @Override
        public TLeft createFromParcel(Parcel in) {
            TLeft transition = new TLeft();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TLeft[] newArray(int size) {
            return new TLeft[size];
        }
    };

    private TLeft() {
        super();
    }

    public TLeft(VisualM lhs, VisualM rhs, int duration) {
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
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = vm.getContentRect();

        // fromGap stays 0 unless the fitted branch below runs.
        int fromGap = 0;
        if (vm.getMediaType() == 2 && vm.getCropRect().isEmpty()
                && display.contains(new Rect(0, 0, getOffsetHigh(), getOffsetLow()))) {
            // After fitRect and storeRects, the output rect is read back once onSizeChanged has
            // run, and its left overhang becomes the gap: a fitted rect of (-100,0,820,1280) gives
            // fromGap 100.
            fitRect(vm.getWidth(), vm.getHeight(), (float) getOffsetHigh() / getOffsetLow(), display);
            getFromItem().storeRects(display, display);
            getFromItem().onSizeChanged(getOffsetHigh(), getOffsetLow(), editor);
            display = getFromItem().getOutputRect();
            fromGap = Math.abs(display.left);
        }
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }

        // The slide distance is one frame width plus the gap. With getOffsetHigh() 720 and fromGap
        // 100, (-100,0,820,1280) moves to (-920,0,0,1280).
        Rect move = new Rect(display);
        move.offset(-getOffsetHigh(), 0);
        move.offset(-fromGap, 0);
        getFromItem().setRects(display, move);
        getFromItem().setAnimation(AnimationType.MOVE, interpolator);

        VisualM vmItem = resolveFromItem(true);
        Rect to = vmItem.getContentRect();
        if (vmItem.getMediaType() == 2 && vmItem.getCropRect().isEmpty()
                && to.contains(new Rect(0, 0, getOffsetHigh(), getOffsetLow()))) {
            fitRect(vmItem.getWidth(), vmItem.getHeight(), (float) getOffsetHigh() / getOffsetLow(), to);
            getToItem().storeRects(to, to);
            // Emptying to after the fit sends it down the full-frame branch below.
            to.setEmpty();
        }

        Rect start = null;
        // With getOffsetHigh() 720 and fromGap 100, to becomes (100,0,820,1280) and then
        // (820,0,1540,1280), while start stays (0,0,720,1280).
        if (to.isEmpty()) {
            to.set(fromGap, 0, getOffsetHigh() + fromGap, getOffsetLow());
            start = new Rect(0, 0, getOffsetHigh(), getOffsetLow());
        } else {
            start = new Rect(to);
            to.offset(fromGap, 0);
        }
        to.offset(getOffsetHigh(), 0);
        getToItem().setRects(to, start);
        getToItem().setAnimation(AnimationType.MOVE, interpolator);
        return true;
    }
}
