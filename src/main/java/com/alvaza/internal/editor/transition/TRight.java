package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

/**
 * Slide transition: the outgoing visual leaves to the right and the incoming one enters from the
 * left. Both move by the same distance, so they stay side by side.
 */
public class TRight extends Transition2 {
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

    /**
     * Used only by CREATOR. All state comes from readFromParcel.
     */
    private TRight() {
    }

    public TRight(VisualM from, VisualM to, int duration) {
        super(from, to);
        setDuration(duration);
        bindVisuals(from, to);
        linkVisuals(from, to);
    }

    public void setDuration(int duration) {
        // Durations below 15 are raised to 15. Zero and negative values also become 15.
        this.duration = Math.max(duration, 15);
    }

    @Override
    protected boolean prepare(EnhanceVideoEditor editor) {
        VisualM from = getVisual(true);
        Rect startRect = from.getVisibleRect();
        Rect temp = new Rect();
        // An empty visible rect falls back to the content rect.
        if (startRect.isEmpty()) {
            startRect = from.getContentRect();
        }
        int left_ = 0;
        // Type 2 with no crop that covers the whole output area is first passed through the start
        // transform. The rect it yields may start left of zero, and left_ keeps that overhang.
        if (from.getType() == 2 && from.getCropRect().isEmpty() &&
                startRect.contains(new Rect(0, 0, getWidth(), getHeight()))) {//whole
            setSourceRange(from.getWidth(), from.getOffsetLow(), getWidth(), getHeight(), startRect);
            getStartTransform().setSourceRects(startRect, startRect);
            getStartTransform().prepare(getWidth(), getHeight(), editor);
            startRect = getStartTransform().getRect();
            left_ = Math.abs(startRect.left);
        }
        // Still empty means no usable geometry, so the full output frame is used.
        if (startRect.isEmpty()) {
            startRect.set(0, 0, getWidth(), getHeight());
        }
        temp.set(startRect);
        // Shifting by the width plus the overhang pushes the rect fully past the right edge. For
        // example, width 1280 and left -40 gives an offset of 1320.
        temp.offset(getWidth() + left_, 0);
        getStartTransform().setRectsInArea(startRect, temp, getWidth(), getHeight());
        getStartTransform().setAnimation(VisualM.AnimationType.MOVE, moveValue);


        VisualM to = resolveFromItem(true);
        Rect endRect = to.getContentRect();
        // The same whole-area test as for the start visual.
        if (to.getType() == 2 && to.getCropRect().isEmpty() &&
                endRect.contains(new Rect(0, 0, getWidth(), getHeight()))) {
            setSourceRange(to.getWidth(), to.getOffsetLow(), getWidth(), getHeight(),
                    endRect);
            getEndTransform().setSourceRects(endRect, endRect);
            // Emptied so the next branch targets the full output frame.
            endRect.setEmpty();
        }
        Rect endTarget;
        if (endRect.isEmpty()) {
            endTarget = new Rect(0, 0, getWidth(), getHeight());
            endRect.set(endTarget);
        } else {
            endTarget = new Rect(endRect);
        }
        // Starts one width plus the start overhang to the left. This mirrors the start offset, so
        // the two visuals move together.
        endRect.offset(-getWidth(), 0);
        endRect.offset(-left_, 0);
        getEndTransform().setRectsInArea(endRect, endTarget, getWidth(), getHeight());
        getEndTransform().setAnimation(VisualM.AnimationType.MOVE, moveValue);
        return true;
    }
}
