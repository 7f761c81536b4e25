/*
 * A transition drawn by shader effects. Effect scripts go into native data slot 201 as a
 * ParcelWrapper blob, and effect ids are kept newest-first in effectIds. The low 32 bits of native
 * slot 4 mirror the newest id. addEffect stores the script, prepends the id and then refreshes
 * slot 4, and onPrepare refreshes slot 4 again. The constructor sets flag 1 and smooth-edge flag
 * 512 and uses the LINER interpolator. onPrepare fits both items with MOVE animation to the
 * output, content or full-frame rect.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.internal.editor.modal.VisualM.AnimationType;
import com.alvaza.internal.editor.modal.VisualM.Interpolator;
import com.alvaza.internal.editor.utils.ParcelWrapper;

import java.util.ArrayList;
import java.util.List;

public class TCustomShader extends Transition2 {

    public static final Parcelable.Creator<TCustomShader> CREATOR = new Parcelable.Creator<TCustomShader>() {
        @Override
        public TCustomShader createFromParcel(Parcel in) {
            TCustomShader transition = new TCustomShader();
            transition.readFromParcel(in);
            return transition;
        }

        @Override
        public TCustomShader[] newArray(int size) {
            return new TCustomShader[size];
        }
    };

    /**
     * Newest id first. The list is parcelled after the superclass fields.
     */
    private List<Integer> effectIds = new ArrayList<Integer>();

    private TCustomShader() {
        super();
    }

    /**
     * setDuration runs first, then initItems and link; addEffect runs only after that, so the
     * first effect is stored against linked items.
     */
    public TCustomShader(MGroup lhs, MGroup rhs,
                         int effectId, VisualM.EffectParams script, int duration) {
        super(lhs, rhs);

        setDuration(duration);
        initItems(lhs, rhs);
        link(lhs, rhs);
        addEffect(effectId, script);
        setFlags(1L);

        setSmoothEdge(true);

        interpolator = Interpolator.LINER;
    }

    /**
     * Keeps the high half of slot 4. With high half 0x00000005 and newest id 7, the slot becomes
     * 0x0000000500000007. An empty list writes 0. A negative id sign-extends to a long and sets
     * every high bit as well.
     */
    private void updateEffectIds() {
        // the low 32 bits of slot 4 hold the first effect id
        long fxid = effectIds.size() > 0 ? effectIds.get(0) : 0;
        long data = native_getLong(4);
        native_setData(4, (data & 0xFFFFFFFF00000000L) | (fxid));
    }

    /**
     * With create set, no id is written. Otherwise a negative id is written as 0, but the id is
     * returned unchanged. A null script is written as an empty EffectParams.
     */
    private int serializeEffect(int effectId, VisualM.EffectParams script,
                                ParcelWrapper pw, boolean create) {
        if (!create)
            pw.writeInt(effectId < 0 ? 0 : effectId);
        if (script == null)
            script = new VisualM.EffectParams();
        script.write(pw);
        return effectId;
    }

    /**
     * In create mode slot 201 is cleared and the new script is written without an id. Otherwise
     * the existing blob is loaded into the wrapper before the new entry is written. The finally
     * block writes the wrapper's bytes back to slot 201 even if serialization throws, and then
     * releases the wrapper.
     */
    private int writeEffect(int effectId, VisualM.EffectParams script, boolean create) {
        ParcelWrapper pw = ParcelWrapper.obtain();
        try {
            if (create) {
                // clean the effect data
                native_setData(201, null);
            } else {
                byte[] blob = native_getByteArray(201);
                if (blob != null && blob.length > 0) {
                    pw.unmarshall(blob, 0, blob.length);
                }
            }
            return serializeEffect(effectId, script, pw, create);
        } finally {
            final byte[] arrayToWrite = pw.toBytes();
            native_setData(201, arrayToWrite);
            pw.release();
        }
    }

    /**
     * append does two jobs: it selects create mode and prepends the id. addEffect always passes
     * true, so slot 201 ends up holding only the latest script, while effectIds keeps every id.
     */
    private void storeEffect(int effectId, VisualM.EffectParams script, boolean append) {
        int id = writeEffect(effectId, script, append);
        if (append) {
            effectIds.add(0, id);
        }
    }

    /**
     * Sets or clears bit 512 and leaves the other flags as they are.
     */
    public void setSmoothEdge(boolean enabled) {
        if (enabled) {
            setFlags(512L);
        } else {
            clearFlags(512L);
        }
    }

    /**
     * After the superclass handles the resize, both rects reset to the new full frame.
     */
    @Override
    public synchronized void onSizeChanged(int width, int height, EnhanceVideoEditor editor) {
        super.onSizeChanged(width, height, editor);
        initRects(new Rect(0, 0, getOffsetHigh(), getOffsetLow()), null);
    }

    public void addEffect(int effectId, VisualM.EffectParams script) {
        storeEffect(effectId, script, true);
        updateEffectIds();
    }

    /**
     * Must mirror writeToParcel: superclass fields, then the id list. readList adds to the list,
     * which is empty on an instance made by CREATOR.
     */
    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        source.readList(effectIds, Integer.class.getClassLoader());
    }

    public void setDuration(int duration) {
        this.defaultDuration = Math.max(duration, 15);
    }

    /**
     * Both items are fitted with the transition's interpolator. The incoming one takes the
     * outgoing item's content rect or the full frame. updateEffectIds runs last so that slot 4
     * matches the id list, including a list restored from a parcel.
     */
    @Override
    protected boolean onPrepare(EnhanceVideoEditor editor) {
        getFromItem().setAnimation(AnimationType.MOVE, interpolator);
        VisualM vm = resolveFromItem(true);
        Rect display = vm.getOutputRect();
        if (display.isEmpty())
            display = resolveFromItem(true).getContentRect();
        if (display.isEmpty()) {
            display.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getFromItem().setOffset(0, 0);
        getFromItem().setRects(display, null);

        getToItem().setAnimation(AnimationType.MOVE, interpolator);
        Rect to = resolveFromItem(true).getContentRect();
        if (to.isEmpty()) {
            to.set(0, 0, getOffsetHigh(), getOffsetLow());
        }
        getToItem().setRects(to, null);
        getToItem().setOffset(0, 0);

        setOffset(-1, getFromItem().getOffsetY());

        updateEffectIds();

        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(effectIds);
    }
}
