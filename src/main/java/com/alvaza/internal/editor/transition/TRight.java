/*
 * Sets up a transition in which the outgoing visual slides right out of the frame while the
 * incoming visual slides in from the left to its resting rect. Both use MOVE with the shared
 * interpolator. onPrepare handles the outgoing item first because the overhang it measures is
 * reused to offset the incoming item. getOffsetHigh() serves as the frame's horizontal extent and
 * getOffsetLow() as its vertical extent. A TRight is built either by the public constructor or,
 * from a parcel, through CREATOR.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

public class TRight extends Transition2 {
    /**
     * Rebuilds a TRight from a parcel: the private no-argument constructor makes an empty instance
     * and readFromParcel fills its state, so setDuration, link and initItems are not run on this
     * path.
     */
    public static final Parcelable.Creator<TRight> CREATOR = new Parcelable.Creator<TRight>() {
        @Override
        public TRight createFromParcel(Parcel source) {
            TRight tRight = new TRight();
            tRight.readFromParcel(source);
            return tRight;
        }

        @Override
        public TRight[] newArray(int size) {
            return new TRight[size];
        }
    };

    private TRight() {
    }

    public TRight(VisualM from, VisualM to, int duration) {
        super(from, to);
        setDuration(duration);
        link(from, to);
        initItems(from, to);
    }

    /**
     * Keeps defaultDuration at 15 or more, so 10 becomes 15 and 40 stays 40.
     */
    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
    }

    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        // The outgoing rect is the output rect, with the content rect as the fallback when the
        // output rect is empty.
        VisualM from = resolveFromItem(true);
        Rect startRect = from.getOutputRect();
        Rect temp = new Rect();
        if (startRect.isEmpty()) {
            startRect = from.getContentRect();
        }
        int overhang = 0;
        // Type 2 with no crop that covers the whole output area is first passed through the start
        // transform. The rect it yields may start left of zero, and overhang keeps that distance.
        if (from.getMediaType() == 2 && from.getCropRect().isEmpty() &&
                startRect.contains(new Rect(0, 0, getOffsetHigh(), getOffsetLow()))) {//whole
            // startRect goes to fitRect with the visual's width, base height and the output aspect
            // ratio. It is stored on the item as both rects, and after onSizeChanged the item's
            // output rect replaces it.
            fitRect(from.getWidth(), from.getBaseHeight(), (float) getOffsetHigh() / getOffsetLow(), startRect);
            getFromItem().storeRects(startRect, startRect);
            getFromItem().onSizeChanged(getOffsetHigh(), getOffsetLow(), editor);
            startRect = getFromItem().getOutputRect();
            // Example: an output rect with left -120 gives overhang 120. Both the exit and the
            // entry offsets add it, so the two items travel the same distance, getOffsetHigh() +
            // overhang.
            overhang = Math.abs(startRect.left);
        }
        // A rect that is still empty falls back to the full frame, 0,0 to getOffsetHigh() by
        // getOffsetLow().
        if (startRect.isEmpty()) {
            startRect.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        temp.set(startRect);
        // Exit target: with getOffsetHigh() 1080, a start of (0,0,1080,1920) and no overhang, the
        // item ends at (1080,0,2160,1920), just outside the frame.
        temp.offset(getOffsetHigh() + overhang, 0);
        getFromItem().setShowRectangle(startRect, temp, getOffsetHigh(), getOffsetLow());
        getFromItem().setAnimation(VisualM.AnimationType.MOVE, interpolator);


        VisualM to = resolveFromItem(true);
        Rect endRect = to.getContentRect();
        // This is the same whole-area test as for the outgoing item, but here endRect is emptied
        // after the fitted rects are stored, so the branch below picks the full frame as the end
        // target.
        if (to.getMediaType() == 2 && to.getCropRect().isEmpty() &&
                endRect.contains(new Rect(0, 0, getOffsetHigh(), getOffsetLow()))) {
            fitRect(to.getWidth(), to.getBaseHeight(), (float) getOffsetHigh() / getOffsetLow(), endRect);
            getToItem().storeRects(endRect, endRect);
            endRect.setEmpty();
        }
        Rect endTarget;
        if (endRect.isEmpty()) {
            endTarget = new Rect(0, 0, getOffsetHigh(), getOffsetLow());
            endRect.set(endTarget);
        } else {
            endTarget = new Rect(endRect);
        }
        // Entry start: a full-frame target (0,0,1080,1920) with no overhang starts at
        // (-1080,0,0,1920) and slides right into place.
        endRect.offset(-getOffsetHigh(), 0);
        endRect.offset(-overhang, 0);
        getToItem().setShowRectangle(endRect, endTarget, getOffsetHigh(), getOffsetLow());
        getToItem().setAnimation(VisualM.AnimationType.MOVE, interpolator);
        return true;
    }
}
