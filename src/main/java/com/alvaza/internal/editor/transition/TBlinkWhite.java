package com.alvaza.internal.editor.transition;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TBlinkWhite extends Transition2 {
    public static final Parcelable.Creator<TBlinkWhite> CREATOR = new Parcelable.Creator<TBlinkWhite>() {

        @Override
        public TBlinkWhite createFromParcel(Parcel in) {
            TBlinkWhite translition = new TBlinkWhite();
            translition.readFromParcel(in);
            return translition;
        }

        @Override
        public TBlinkWhite[] newArray(int size) {
            return new TBlinkWhite[size];
        }
    };

    /**
     * Protected so TBlinkBlack can share this constructor path.
     */
    protected TBlinkWhite() {
        super();
    }

    public TBlinkWhite(VisualM lhs, VisualM rhs, int duration) {
        this(lhs, rhs, duration, Color.WHITE);
    }

    protected TBlinkWhite(VisualM lhs, VisualM rhs, int duration, int color) {
        super(lhs, rhs);
        initVisuals(lhs, rhs, true);
        setDuration(duration);
        // Packs the color little-endian. An 0xAARRGGBB value becomes bytes BB GG RR AA;
        // Color.BLACK gives 00 00 00 FF.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();
        bb.putInt(color);
        byte[] bc = bb.array();
        // The fill is a 1x1 color, applied only to visuals that are ImageObjects.
        if (getFromVisual() instanceof ImageObject)
            ((ImageObject) getFromVisual()).setFillColor(bc, 1, 1);
        if (getToVisual() instanceof ImageObject)
            ((ImageObject) getToVisual()).setFillColor(bc, 1, 1);

        finishInit();
        bindVisuals(lhs, rhs);
    }

    public void setDuration(int duration) {
        this.duration = Math.max(duration, 15);
        // The step uses half the argument as passed, not the clamped value: 10 stores duration 15
        // and steps of 5.
        if (getFromVisual() instanceof ImageObject)
            ((ImageObject) getFromVisual()).setStepDuration(duration / 2);
        if (getToVisual() instanceof ImageObject)
            ((ImageObject) getToVisual()).setStepDuration(duration / 2);
    }

    @Override
    public boolean prepare(EnhanceVideoEditor editor) {
        // Both visuals cover the full frame with no clipping.
        Rect start = new Rect(0, 0, getWidth(), getHeight());
        getFromVisual().setAnimationType(AnimationType.STATIC);
        getFromVisual().setOffset(getFromVisual().getOffsetY(), 0);
        getFromVisual().setRects(start, null);
        getFromVisual().setClipRects(null, null);
        getFromVisual().setOffsetX(0);

        getToVisual().setAnimationType(AnimationType.STATIC);
        getToVisual().setRects(start, null);
        getToVisual().setOffset(0, getToVisual().getOffsetY());
        getToVisual().setOffsetX(0);
        getToVisual().setClipRects(null, null);
        return true;
    }
}
