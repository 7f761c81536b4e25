/*
 * A transition that shows the outgoing visual on its own rect and swaps the incoming visual's
 * source for the file at filePath. The constructor rejects an empty path, and filePath is
 * parcelled after the superclass fields. onPrepare gives both items MOVE animation with no second
 * rect, so neither one is moved. The outgoing rect falls back from output to content to the full
 * frame, and the incoming rect uses the outgoing item's content rect or the full frame.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;

import java.security.InvalidParameterException;

public class TGray extends Transition2 {
    public static final Parcelable.Creator<TGray> CREATOR = new Parcelable.Creator<TGray>() {
        @Override
        public TGray createFromParcel(Parcel in) {
            TGray transition = new TGray();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TGray[] newArray(int size) {
            return new TGray[size];
        }
    };
    private String filePath;

    private TGray() {
        super();
    }

    /**
     * A null or empty maskPath throws InvalidParameterException, after super(lhs, rhs) has already
     * run.
     */
    public TGray(VisualM lhs, VisualM rhs, String maskPath,
                 int duration) {
        super(lhs, rhs);

        if (TextUtils.isEmpty(maskPath))
            throw new InvalidParameterException("gray file path is null");

        setDuration(duration);
        initItems(lhs, rhs);
        link(lhs, rhs);
        this.filePath = maskPath;
    }

    /**
     * Reads in the same order writeToParcel writes: superclass fields, then filePath.
     */
    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        filePath = source.readString();
    }

    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
    }

    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        getFromItem().setAnimation(AnimationType.MOVE);
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = resolveFromItem(true).getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getFromItem().setOffset(0, 0);
        getFromItem().setShowRectangle(display, null, getOffsetHigh(), getOffsetLow());

        getToItem().setAnimation(AnimationType.MOVE);
        // The source is replaced on each prepare, so the incoming item shows the file rather than
        // its own media.
        getToItem().setSource(filePath, 0, 0, null);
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
        dest.writeString(filePath);
    }
}
