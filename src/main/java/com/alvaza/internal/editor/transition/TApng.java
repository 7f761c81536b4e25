/*
 * A transition that turns the outgoing visual into a still frame and the incoming visual into the
 * image at imagePath. In onPrepare both items become STATIC and each gets a show rectangle. The
 * outgoing one uses the output rect, then the content rect, then the full frame
 * 0,0,getOffsetHigh(),getOffsetLow(). The incoming one uses the from item's content rect or the
 * full frame. In this class imagePath is assigned only from a parcel, where it follows the
 * superclass fields.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

public class TApng extends Transition2 {

    private String imagePath;

    private TApng() {
        super();
    }

    /**
     * The instance starts empty and readFromParcel fills it, so the read order must match
     * writeToParcel: superclass fields first, then imagePath.
     */
    public static final Parcelable.Creator<TApng> CREATOR = new Parcelable.Creator<TApng>() {

        @Override
        public TApng createFromParcel(Parcel in) {
            TApng transition = new TApng();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TApng[] newArray(int size) {
            return new TApng[size];
        }
    };

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        imagePath = source.readString();
    }

    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        // Falls back from the output rect to the content rect, and when both are empty uses the
        // full frame.
        getFromItem().setAnimation(AnimationType.STATIC);
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = resolveFromItem(true).getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getFromItem().setOffset(0, 0);
        getFromItem().setShowRectangle(display, null, getOffsetHigh(), getOffsetLow());
        getToItem().setAnimation(AnimationType.STATIC);
        getToItem().setPath(imagePath);
        // The incoming item is sized from the outgoing item's content rect, not its own.
        Rect content = resolveFromItem(true).getContentRect();
        if (content.isEmpty()) {
            content.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getToItem().setShowRectangle(content, null, getOffsetHigh(), getOffsetLow());
        getToItem().setOffset(0, 0);
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(imagePath);
    }
}
