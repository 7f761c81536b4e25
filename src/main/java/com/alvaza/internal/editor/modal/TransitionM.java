/*
 * Holds two private copies of the items a transition joins, made by initItems and carrying the
 * sources' hash codes, while link marks the source items as ending at and starting from this
 * transition. When the editor reports a size through onSizeChanged, the size is stored,
 * preparation runs once (adjustLengths trims both clips, then the subclass's onPrepare lays them
 * out) and the copies' native handles are written to native array 2. Until preparation succeeds
 * the duration is defaultDuration; afterwards it is the from copy's duration. Parceling writes
 * prepared, defaultDuration and both copies, and copying is not supported.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;

/**
 * Base class for a transition between two visual items.
 */
public abstract class TransitionM extends M implements EffectHost {

    /**
     * Copies made by initItems that carry the source items' hash codes. The overrides set by the
     * constructor take precedence when resolving the effective item.
     */
    private VisualM fromItem;
    /**
     * Set by onSizeChanged from onPrepare's result and reset there when the size changes; it also
     * decides whether getDuration reads the from copy.
     */
    private VisualM toItem;
    private boolean prepared;
    /**
     * Upper bound for each clip gap in adjustLengths and the duration reported before preparation;
     * 0 unless a subclass sets it.
     */
    protected int defaultDuration = 0;
    protected VisualM.Interpolator interpolator = VisualM.Interpolator.ACCELERATE_DECELERATE;

    /**
     * Set only by the two-item constructor; when present they win over the copies in effective
     * resolution.
     */
    private VisualM fromOverride;
    private VisualM toOverride;

    protected TransitionM() {
    }

    protected TransitionM(VisualM fromMedia, VisualM toMedia) {
        this.fromOverride = fromMedia;
        this.toOverride = toMedia;
    }

    /**
     * Non-effective always returns fromItem. Effective returns the override first, then the
     * editor's item with fromItem's hash code, then fromItem. resolveFromItem passes no editor, so
     * it never does the lookup.
     */
    private VisualM resolveFrom(boolean effective, EnhanceVideoEditor editor) {
        if (effective) {
            if (fromOverride != null) {
                return fromOverride;
            } else if (fromItem != null) {
                if (editor != null) {
                    // Finds the live editor item under the copy's hash code; the cast assumes
                    // whatever the editor holds under that id is a VisualM.
                    VisualM m = (VisualM) editor.getMediaById(fromItem.getHashCode());
                    if (m != null) {
                        return m;
                    }
                }
            }
        }
        return fromItem;
    }

    protected VisualM resolveFromItem(boolean effective) {
        return resolveFrom(effective, null);
    }

    /**
     * Lengths are trimmed before onPrepare, so subclasses lay out items with the final clip
     * ranges; the returned value becomes prepared.
     */
    private boolean prepare(EnhanceVideoEditor editor) {
        adjustLengths(editor);
        return onPrepare(editor);
    }

    protected abstract boolean onPrepare(EnhanceVideoEditor editor);

    /**
     * Mirror of resolveFrom for the to side, using toOverride and toItem.
     */
    private VisualM resolveTo(boolean effective, EnhanceVideoEditor editor) {
        if (effective) {
            if (toOverride != null) {
                return toOverride;
            } else if (toItem != null) {
                if (editor != null) {
                    VisualM m = (VisualM) editor.getMediaById(toItem.getHashCode());
                    if (m != null) {
                        return m;
                    }
                }
            }
        }
        return toItem;
    }

    protected VisualM resolveToItem(boolean effective) {
        return resolveTo(effective, null);
    }


    /**
     * @param w      w
     * @param h      h
     * @param editor editor
     */
    @Override
    public synchronized void onSizeChanged(int w, int h, EnhanceVideoEditor editor) {
        // Preparation is redone when width changes from a non-zero value, or when h differs from a
        // non-zero getOffsetLow().
        if (w != getOffsetHigh() && getOffsetHigh() != 0 ||
                h != getOffsetLow() && getOffsetLow() != 0) {
            // Only a real change resets preparation; the first call, with a stored size of 0,
            // never does, and the method is synchronized so concurrent size reports cannot
            // interleave.
            prepared = false;
        }
        // Stored after the comparison, so the check above sees the previous size.
        setOffsetHigh(w);
        setOffsetLow(h);

        if (!prepared) {
            // A failed prepare leaves prepared false, so the next size report tries again.
            prepared = prepare(editor);
        }
        // Native array 2 holds the from handle at 0 and the to handle at 1. A missing item is
        // stored as 0.
        native_setArrayData(2, 0, fromItem == null ? 0 : fromItem.m_lNativeHandle);
        native_setArrayData(2, 1, toItem == null ? 0 : toItem.m_lNativeHandle);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // Must match writeToParcel: prepared, defaultDuration, then a presence byte before each
        // item.
        prepared = in.readByte() == 1;
        defaultDuration = in.readInt();
        if (in.readByte() == 1) {
            // Both items are read with ImageObject's class loader, whatever their runtime type.
            fromItem = in.readParcelable(ImageObject.class.getClassLoader());
        }

        if (in.readByte() == 1) {
            toItem = in.readParcelable(ImageObject.class.getClassLoader());
        }
    }

    /**
     * editor must be non-null whenever an item is set. The from clip keeps its end, and its start
     * moves back by gap = min(length - 5 - reserved, defaultDuration), at least 5. With length
     * 3000 and default 1000 the clip is [end-1000, end]. With length 8 the gap of 3 is raised to
     * 5.
     */
    protected void adjustLengths(EnhanceVideoEditor editor) {
        int fromReserved = 0;
        int toReserved = 0;
        if (fromItem != null) {
            VisualM f = resolveFrom(true, editor);
            // A transition coming into the from item is reserved so the gap leaves room for it;
            // resolveFrom(true, editor) lets the override or the live editor item supply the
            // durations.
            TransitionM t = (TransitionM) editor.getMediaById(f.getTransitionIn());
            if (t != null) {
                fromReserved += t.getDuration();
            }

            int clipEnd = fromItem.getClipEnd();

            // With length 3000, a reserved 800 and default 1000, min(3000 - 5 - 800, 1000) gives a
            // gap of 1000.
            int gap = Math.min(f.computeDuration(true) - 5 - fromReserved, defaultDuration);
            // keep the clip end, only the clip start moves
            gap = Math.max(5, gap);
            fromItem.setClipRange(clipEnd - gap, clipEnd);
        }

        if (toItem != null) {
            VisualM t = resolveTo(true, editor);
            // If a transition is found and defaultDuration + its duration + 5 exceeds the item's
            // duration, the reserve becomes half the item's length. For example, 1000 + 800 + 5 =
            // 1805 is more than 1500.
            TransitionM x = (TransitionM) editor.getMediaById(t.getTransitionOut());
            if (x != null) {
                toReserved = x.getDuration();
                if (defaultDuration + toReserved + 5 > t.getDuration()) {
                    // The reserve uses computeDuration(true), while the check above compares
                    // against getDuration; 1500 / 2 gives 750.
                    toReserved = t.computeDuration(true) / 2;
                }
            }

            final int clipStart = toItem.getClipStart();

            // The floor of 5 is applied before the cap, so a defaultDuration below 5 still wins.
            // The to clip keeps its start.
            int gap = Math.max(5, t.computeDuration(true) - 5 - toReserved);
            gap = Math.min(gap, defaultDuration);
            toItem.setClipRange(clipStart, clipStart + gap);
        }

        // Both items are trimmed to the shorter duration. From keeps its end and to keeps its
        // start. For a VideoObject the clip span is gap * speed, so a gap of 1000 at speed 2 spans
        // 2000.
        if (fromItem != null && toItem != null
                && fromItem.getDuration() != toItem.getDuration()) {
            // Example: from 1000 and to 800 gives gap 800; the from clip becomes [end - 800, end]
            // and the to clip, already 800 long, is left alone.
            int gap = Math.min(fromItem.getDuration(), toItem.getDuration());
            // fix from item
            if (fromItem.getDuration() != gap) {
                int endClip = fromItem.getClipEnd();
                int clipOffset = fromItem instanceof VideoObject ? (int) (gap * ((VideoObject) fromItem).getSpeed())
                        : gap;
                int startClip = endClip - clipOffset;
                fromItem.setClipRange(startClip, endClip);
            }


            // fix to item
            if (toItem.getDuration() != gap) {
                int startClip = toItem.getClipStart();
                if (toItem instanceof VideoObject) {
                    int speedAbleGap = (int) (gap * ((VideoObject) toItem).getSpeed());
                    toItem.setClipRange(startClip, startClip + speedAbleGap);
                } else {
                    toItem.setClipRange(startClip, startClip + gap);
                }

            }
        }
    }

    /**
     * link two items with us.
     *
     * @param fromItem from item
     * @param toItem   to item
     */
    protected void link(VisualM fromItem, VisualM toItem) {
        // The from item ends at this transition, and the to item starts from it.
        fromItem.setTransitionOut(this);
        // Links the items passed in, which may be the originals rather than the copies stored by
        // initItems.
        toItem.setTransitionIn(this);
    }

    protected void initItems(VisualM fromItem, VisualM toItem) {
        initItems(fromItem, toItem, false);
    }

    /**
     * The stored items are copies, or blank ImageObjects when preprocessing. They take the
     * sources' hash codes so editor lookups find the originals. The MOVE animation is set only
     * outside preprocessing.
     */
    protected void initItems(VisualM fromItem, VisualM toItem, boolean isPreprocess) {
        // A VideoObject goes through its copy constructor and any other item through copy(), cast
        // to VisualM.
        this.fromItem = isPreprocess ? new ImageObject() :
                (fromItem instanceof VideoObject ? new VideoObject((VideoObject) fromItem)
                        : (VisualM) fromItem.copy());

        // The code is read from the argument, so each copy takes its source's code even when it is
        // a blank ImageObject.
        this.fromItem.setHashCode(fromItem.getHashCode());

        this.toItem = isPreprocess ? new ImageObject() :
                (toItem instanceof VideoObject ? new VideoObject((VideoObject) toItem)
                        : (VisualM) toItem.copy());

        this.toItem.setHashCode(toItem.getHashCode());

        if (!isPreprocess) {
            this.fromItem.setAnimation(VisualM.AnimationType.MOVE);
            this.toItem.setAnimation(VisualM.AnimationType.MOVE);
        }
    }

    /**
     * @return the fromItem
     */
    protected VisualM getFromItem() {
        // Non-effective resolution, so this always returns the stored copy and ignores overrides.
        return resolveFromItem(false);
    }

    /**
     * @return the toItem
     */
    protected VisualM getToItem() {
        return resolveToItem(false);
    }

    @Override
    public void release() {
        super.release();
        // The copies are released after the base release and dropped, so getDuration falls back to
        // defaultDuration afterwards.
        if (fromItem != null) {
            fromItem.release();
            fromItem = null;
        }
        if (toItem != null) {
            toItem.release();
            toItem = null;
        }
    }

    @Override
    public int getDuration() {
        // The from item's duration once prepared, otherwise defaultDuration. getOriginalDuration
        // returns the same value.
        return (fromItem != null && prepared) ? fromItem.getDuration() : defaultDuration;
    }

    @Override
    public int getOriginalDuration() {
        return (fromItem != null && prepared) ? fromItem.getDuration() : defaultDuration;
    }

    @Override
    protected int type() {
        // Side effect: the hash code is reset from hashCode(). Type is 0.
        setHashCode(hashCode());
        return 0;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // copy() always throws, so this throws RuntimeException rather than
        // CloneNotSupportedException.
        return copy();
    }

    /**
     * @throws RuntimeException always, not supported.
     */
    @Override
    public M copy() {
        throw new RuntimeException("Not support!");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // The copies are finalized directly and dropped after the base finalize.
        if (fromItem != null) {
            fromItem.finalize();
            fromItem = null;
        }
        if (toItem != null) {
            toItem.finalize();
            toItem = null;
        }
    }

    // gives each item an id of its own
    protected void refreshItemIds() {
        // This replaces the hash codes copied in initItems, so editor lookups no longer match the
        // source items.
        if (fromItem != null) {
            fromItem.setHashCode(fromItem.hashCode());
        }
        if (toItem != null) {
            toItem.setHashCode(toItem.hashCode());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (prepared ? 1 : 0));
        out.writeInt(defaultDuration);
        // A presence byte precedes each item so readFromParcel can skip missing ones.
        if (fromItem != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(fromItem, flags);
        } else {
            out.writeByte((byte) 0);
        }

        if (toItem != null) {
            out.writeByte((byte) 1);
            out.writeParcelable(toItem, flags);
        } else {
            out.writeByte((byte) 0);
        }
    }
}
