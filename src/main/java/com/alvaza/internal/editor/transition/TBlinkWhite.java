/*
 * A transition that shows a single colour as a 1x1 image on both linked items. The constructor
 * packs the colour into four little-endian bytes and gives them to each item that is an
 * ImageObject. setDuration clamps the length to at least 15 and gives each ImageObject half of it
 * as a step. onPrepare makes both items STATIC and pins them to the full frame. Subclasses pick
 * the colour through the protected four-argument constructor.
 */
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
            TBlinkWhite transition = new TBlinkWhite();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TBlinkWhite[] newArray(int size) {
            return new TBlinkWhite[size];
        }
    };

    protected TBlinkWhite() {
        super();
    }

    /**
     * The public form always flashes white; other colours come only through subclasses.
     */
    public TBlinkWhite(VisualM lhs, VisualM rhs, int duration) {
        this(lhs, rhs, duration, Color.WHITE);
    }

    /**
     * initItems runs before setDuration and setImageData because both look at getFromItem and
     * getToItem. refreshItemIds and link run last, once the items have their data.
     */
    protected TBlinkWhite(VisualM lhs, VisualM rhs, int duration, int color) {
        super(lhs, rhs);
        initItems(lhs, rhs, true);
        setDuration(duration);
        // Little-endian puts the low byte first: Color.WHITE 0xFFFFFFFF gives FF FF FF FF, and
        // Color.BLACK 0xFF000000 gives 00 00 00 FF.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();
        bb.putInt(color);
        byte[] bc = bb.array();
        // Items that are not ImageObject instances get no colour data.
        if (getFromItem() instanceof ImageObject)
            ((ImageObject) getFromItem()).setImageData(bc, 1, 1);
        if (getToItem() instanceof ImageObject)
            ((ImageObject) getToItem()).setImageData(bc, 1, 1);

        refreshItemIds();
        link(lhs, rhs);
    }

    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
        // The step is half the clamped value: 10 stores duration 15 and steps of 7.
        if (getFromItem() instanceof ImageObject)
            ((ImageObject) getFromItem()).setStepDuration(defaultDuration / 2);
        if (getToItem() instanceof ImageObject)
            ((ImageObject) getToItem()).setStepDuration(defaultDuration / 2);
    }

    @Override
    public boolean onPrepare(EnhanceVideoEditor editor) {
        // Both items use this full-frame rect, and the second argument to setRects is null.
        Rect start = new Rect(0, 0, getOffsetHigh(), getOffsetLow());
        getFromItem().setAnimation(AnimationType.STATIC);
        getFromItem().setOffset(0, getFromItem().getOffsetY());
        getFromItem().setRects(start, null);
        getFromItem().storeRects(null, null);
        getFromItem().setOffset(0, -1);

        getToItem().setAnimation(AnimationType.STATIC);
        getToItem().setRects(start, null);
        getToItem().setOffset(0, getToItem().getOffsetY());
        getToItem().setOffset(0, -1);
        getToItem().storeRects(null, null);
        return true;
    }
}
