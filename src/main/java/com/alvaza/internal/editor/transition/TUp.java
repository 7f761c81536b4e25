/*
 * Sets up a transition in which the outgoing visual moves up out of view while the incoming visual
 * rises from below into its rect, both with MOVE and the shared interpolator. The public
 * constructor clamps the duration and then runs link and initItems. The parcel path uses the
 * private constructor followed by readFromParcel instead.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

public class TUp extends Transition2 {
    public static final Parcelable.Creator<TUp> CREATOR = new Parcelable.Creator<TUp>() {
        @Override
        public TUp createFromParcel(Parcel source) {
            TUp tUp = new TUp();
            tUp.readFromParcel(source);
            return tUp;
        }

        @Override
        public TUp[] newArray(int size) {
            return new TUp[size];
        }
    };

    private TUp() {
    }

    public TUp(VisualM from, VisualM to, int duration) {
        super(from, to);
        setDuration(duration);
        link(from, to);
        initItems(from, to);
    }

    public void setDuration(int duration) {
        // Durations under 15 are raised to 15.
        this.defaultDuration = Math.max(duration, 15);
    }

    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        getFromItem().setAnimation(VisualM.AnimationType.MOVE, interpolator);
        VisualM from = resolveFromItem(true);

        Rect startRect = from.getOutputRect();
        if (startRect.isEmpty()) {
            startRect = from.getContentRect();
            if (startRect.isEmpty()) {
                // With both rects empty, the rect is getOffsetHigh() by getOffsetLow() of the visual.
                startRect.set(0, 0, from.getWidth(), from.getBaseHeight());
            }
        }
        // moveHeight is the start rect's top, and both items shift by getOffsetLow() - moveHeight,
        // so they travel together. Example: a start of (0,200,1080,1720) with getOffsetLow() 1920
        // moves up 1720, to (0,-1520,1080,0).
        int moveHeight = startRect.top;
        Rect temp = new Rect(startRect);
        temp.offset(0, -getOffsetLow() + moveHeight);
        getFromItem().setRects(startRect, temp);

        getToItem().setAnimation(VisualM.AnimationType.MOVE, interpolator);
        VisualM to = resolveFromItem(true);
        Rect endRect = to.getContentRect();
        Rect endTarget;
        // An empty content rect makes the incoming item end on the full frame.
        if (endRect.isEmpty()) {
            endTarget = new Rect(0, 0, getOffsetHigh(), getOffsetLow());
            endRect = new Rect(endTarget);
        } else {
            endTarget = new Rect(endRect);
        }
        // The entry start lies that same distance below the target: a full-frame target
        // (0,0,1080,1920) with moveHeight 200 starts at (0,1720,1080,3640).
        endRect.offset(0, getOffsetLow() - moveHeight);
        getToItem().setRects(endRect, endTarget);
        return true;
    }
}
