/*
 * The same colour-flash transition as TBlinkWhite, with Color.BLACK passed as the colour. The
 * private constructor serves CREATOR, and readFromParcel and onPrepare are inherited.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.VisualM;

public class TBlinkBlack extends TBlinkWhite {
    public static final Parcelable.Creator<TBlinkBlack> CREATOR = new Parcelable.Creator<TBlinkBlack>() {
        @Override
        public TBlinkBlack createFromParcel(Parcel in) {
            TBlinkBlack transition = new TBlinkBlack();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TBlinkBlack[] newArray(int size) {
            return new TBlinkBlack[size];
        }
    };

    /**
     * Used by CREATOR only; the inherited readFromParcel fills the fields.
     */
    private TBlinkBlack() {
        super();
    }

    public TBlinkBlack(VisualM lhs, VisualM rhs, int duration) {
        super(lhs, rhs, duration, Color.BLACK);
    }
}
