/*
 * Holds an ordered set of child visual items as one composite visual, keeping its Java lists and
 * native arrays 7 and 8 in step. Children enter through addChild, which rejects duplicates and
 * items that already have a group, and leave through removeChild or clearChildren, which record
 * them as removed. relayout lays unplaced children end to end, stretches the group's own timeline
 * to cover them and rewrites both native arrays. Changes are reported through frameKeySet keys.
 * Parceling writes the base state, a bundle of children, then the fallback ratio, and
 * readFromParcel reads them back in that same order.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.util.SparseArray;

import com.alvaza.internal.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MGroup extends VisualM {
    /**
     * Children in layout order; relayout walks this list to place them on the timeline and to fill
     * native array 7.
     */
    private ArrayList<VisualM> children = new ArrayList<>();
    /**
     * Same children keyed by getHashCode, used to reject duplicates and to find a stored child
     * from any item with an equal hash code.
     */
    private SparseArray<VisualM> childrenById = new SparseArray<>();

    /**
     * Children taken out of the group; relayout copies their native handles into array 8, and
     * setReusable empties it.
     */
    private ArrayList<VisualM> removedChildren = new ArrayList<>();
    /**
     * Ratio used when the group's own ratio is unset; only a value above zero takes effect.
     */
    private float fallbackAspectRatio = 0f;

    private MGroup(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Deep copy: each child is copied and appended without relayout or notification, then a single
     * relayout at the end places them all.
     */
    public MGroup(MGroup copy) {
        super(copy);
        fallbackAspectRatio = copy.fallbackAspectRatio;

        for (int i = 0; i < copy.children.size(); i++) {
            VisualM c = copy.children.get(i);
            addChild((VisualM) c.copy(), children.size(), false, false);
        }
        relayout();
    }

    public MGroup(List<VisualM> list) {
        initChildren(list);
    }

    public MGroup(VisualM... array) {
        final ArrayList<VisualM> list = new ArrayList<>(array.length);
        Collections.addAll(list, array);
        initChildren(list);
        setOther(0);
    }

    /**
     * Relayout runs only when the last item is added, so a list of n items is laid out once, and
     * an empty or null list never triggers it. The group is locked afterwards.
     */
    private void initChildren(final List<VisualM> list) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                VisualM child = list.get(i);
                addChild(child, children.size(), i == list.size() - 1, false);
            }
        }
        setLocked(true);
    }

    /**
     * Returns false for null, for an item whose hash code is already present, or for one that
     * already has a group. The index is clamped into range, so with three children -2 becomes 0
     * and 10 becomes 3.
     */
    private synchronized boolean addChild(VisualM item, int index, boolean relayout, boolean notify) {
        if ((item != null) && (childrenById.get(item.getHashCode()) == null)
                && (item.getGroup() == null)) {
            index = Math.min(Math.max(0, index), children.size());

            children.add(index, item);
            childrenById.put(item.getHashCode(), item);

            // A nested group is given the propagating flag when this group has auto duration set.
            if (item instanceof MGroup && isAutoDuration()) {
                ((MGroup) item).setPropagating(true);
            }
            item.setGroup(this);
            // reset first!
            item.frameKeySet.clear();
            if (relayout) {
                relayout();
            }

            // Key 4 carries the new child's hash code and is added after the child's own key set
            // was cleared.
            if (notify) {
                frameKeySet.add(4L, item.getHashCode());
            }
            return true;
        }
        return false;
    }

    /**
     * Detaches every child, records each as removed, empties both Java collections, resets the
     * timeline end to 0 and empties native array 7. Key 5 is posted only when notify is set.
     */
    private synchronized void clearChildren(final boolean notify) {
        for (VisualM child : children) {
            child.setGroup(null);
        }

        for (int i = 0; i < childrenById.size(); i++) {
            VisualM child = childrenById.valueAt(i);
            removedChildren.add(child);
            child.setGroup(null);
        }
        if (notify) {
            frameKeySet.add(5L);
        }

        children.clear();
        childrenById.clear();

        setTimeline(getTimelineStart(), 0);
        native_removeArrayData(7);
    }

    /**
     * Children whose start and end are both at or below zero are placed back to back from the
     * running end; the others keep their times and only push the end out. Example: A unplaced with
     * duration 3000, B at 1000 to 5000, C unplaced with duration 2000 gives A 0 to 3000, raises
     * the end to 5000 at B, gives C 5000 to 7000, and the group ends at 7000.
     */
    private void relayout() {
        // rebuild all children includes removes
        native_removeArrayData(7);
        int endTime = 0;
        for (M cur : children) {
            if ((cur.getTimelineStart() <= 0) && (cur.getTimelineEnd() <= 0)) {
                cur.setTimeline(endTime, endTime + cur.getDuration());
                endTime += cur.getDuration();
            } else {
                endTime = Math.max(endTime, cur.getTimelineEnd());
            }
            native_setArrayData(7, -1, cur.m_lNativeHandle);
        }
        // Keeps the group's start and sets its end to the latest child end found above.
        setTimeline(getTimelineStart(), endTime);

        // Array 8 is rebuilt from scratch each time, so it mirrors removedChildren.
        native_removeArrayData(8);
        for (M r : removedChildren) {
            native_setArrayData(8, -1, r.m_lNativeHandle);
        }
    }


    public int childCount() {
        return children.size();
    }

    /**
     * Flag 1024 makes nested groups added later receive the propagating flag.
     */
    public void setAutoDuration(boolean autoDuration) {
        if (autoDuration) {
            this.setFlags(1024);
        } else {
            this.clearFlags(1024);
        }
    }

    public boolean isAutoDuration() {
        return this.hasFlags(1024);
    }

    @Override
    protected int type() {
        // Side effect: each type() call resets the hash code from hashCode().
        setHashCode(hashCode());
        return 4;
    }

    public void setFallbackAspectRatio(float fallbackAspectRatio) {
        this.fallbackAspectRatio = fallbackAspectRatio;
    }

    @Override
    public void onSizeChanged(int width, int height, EnhanceVideoEditor editor) {
        // Children are resized before this group.
        for (VisualM child : children) {
            child.onSizeChanged(width, height, editor);
        }

        // Only when the base size is unknown are the new width and height stored as offsets,
        // before the base class handles the change.
        if ((getBaseWidth() == 0) || (getBaseHeight() == 0)) {
            setOffsetHigh(width);
            setOffsetLow(height);
        }

        super.onSizeChanged(width, height, editor);
    }

    @Override
    public void setRects(Rect bounds, Rect crop) {
        super.setRects(bounds, crop);
    }


    @Override
    protected void readFromParcel(final Parcel in) {
        super.readFromParcel(in);

        // The class loader lets the bundle rebuild the parcelled children.
        final Bundle b = new Bundle(getClass().getClassLoader());
        b.readFromParcel(in);
        List<VisualM> ks = b.getParcelableArrayList("child");

        // Any existing children are detached without notification before the parcelled ones are
        // added.
        clearChildren(false);
        if (ks != null) {
            for (int i = 0; i < ks.size(); i++) {
                VisualM item = ks.get(i);
                // Passing true only for the last child makes relayout run once, after all are
                // added.
                addChild(item, i == ks.size() - 1);
            }
        }
        b.clear();

        // Read after the bundle, matching the order writeToParcel uses.
        fallbackAspectRatio = in.readFloat();
    }


    public boolean addChild(final VisualM item) {
        return addChild(item, true);
    }


    public boolean addChild(final VisualM item, final VisualM after) {
        return addChild(item, after, true);
    }

    /**
     * The item is inserted at the index after currently holds, so it lands just ahead of it; if
     * after is null or not a child, it is appended. The third argument decides whether relayout
     * runs, and key 4 is posted on every success.
     */
    public boolean addChild(final VisualM item, final VisualM after, boolean reuse) {
        int defaultIndex = children.size();
        if (after != null) {
            VisualM m = childrenById.get(after.getHashCode());
            if (m != null) {
                int i = children.indexOf(m);
                if (i >= 0) {
                    defaultIndex = i;
                }
            }
        }

        return addChild(item, defaultIndex, reuse, true);
    }

    /**
     * Appends the item; reuse only controls whether the layout is rebuilt.
     */
    public boolean addChild(final VisualM item, boolean reuse) {
        return addChild(item, null, reuse);
    }


    /**
     * @param position the start time on timeline.
     * @param end      the end time on timeline.
     */
    @Override
    public boolean setTimeline(final int position, final int end) {
        return super.setTimeline(position, end);
    }

    public void setReuseFlag(boolean reuse) {

        if (reuse) {
            this.setFlags(4096);
        } else {
            this.clearFlags(4096);
        }

    }

    @Override
    public void release() {
        // Children are detached without posting key 5 before the base state is released.
        clearChildren(false);
        super.release();
    }

    @Override
    public void dropParams(int ms) {
        // Only a group with no parent passes the call to its direct children; a nested group does
        // nothing here.
        if (getGroup() == null) {
            for (VisualM child : children
                 ) {
                child.dropParams(ms);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public void notifyChanged() {
        frameKeySet.add(2);
    }

    @Override
    public M copy() {
        return new MGroup(this);
    }

    /**
     * Returns this same group, not a copy, after setting the reuse flag and clearing removed
     * children.
     */
    public M copy(boolean reuse) {
        return setReusable(reuse);
    }

    @Override
    public float getDisAspectRatio(float defaultValue) {
        float value = super.getDisAspectRatio(defaultValue);
        // Float.compare treats NaN as equal to NaN, so this catches an unset or invalid ratio,
        // which value == Float.NaN would miss.
        if (value == 0f || Float.compare(value, Float.NaN) == 0) {
            // Fallback order: a single child's ratio, then a positive fallbackAspectRatio, then a
            // ratio computed over a snapshot of all children.
            if (children.size() == 1) {
                return children.get(0).getDisAspectRatio(defaultValue);
            } else if (fallbackAspectRatio > 0f) {
                return fallbackAspectRatio;
            } else {
                return EnhanceVideoEditor.calculateSize(new ArrayList<>(children), null, defaultValue, 640, false, false);
            }
        }
        return value;
    }

    public void clearChildren() {
        clearChildren(true);
    }

    public void setPropagating(boolean propagating) {
        if (propagating) {
            this.setFlags(8192);
        } else {
            this.clearFlags(8192);
        }
    }

    /**
     * Returns this for chaining; initChildren sets flag 8 after filling the group.
     */
    public MGroup setLocked(boolean locked) {
        if (locked) {
            setFlags(8);
        } else {
            clearFlags(8);
        }
        return this;
    }

    /**
     * After setReuseFlag(reuse), the group forgets its removed children, both in Java and in native
     * array 8.
     */
    public synchronized MGroup setReusable(boolean reuse) {
        setReuseFlag(reuse);
        native_removeArrayData(8);
        removedChildren.clear();

        return this;
    }

    /**
     * Throws for any index outside 0 to childCount() - 1.
     */
    public VisualM getChild(int index) {
        if (index < 0 || index >= childCount())
            throw new IndexOutOfBoundsException("Invalid child index " + index
                    + ", size is " + childCount());

        return children.get(index);
    }

    @Override
    public void storeRects(Rect rect, Rect border) {
        super.storeRects(rect, border);
    }

    /**
     * Looks the child up by hash code, so an item with an equal hash removes the stored instance.
     * The child is detached and recorded as removed, and relayout rebuilds both native arrays
     * before key 5 with its hash code is posted; returns false when nothing matched.
     */
    public synchronized boolean removeChild(VisualM item) {
        if (item != null) {
            VisualM v = childrenById.get(item.getHashCode());
            if (v != null) {
                childrenById.remove(item.getHashCode());

                children.remove(v);
                removedChildren.add(v);

                v.frameKeySet.clear();
                v.setGroup(null);

                relayout();

                frameKeySet.add(5L, item.getHashCode());
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%s,gray apng path:%s,childCount(%d)",
                super.toString(), getPath(), childCount());
    }

    /**
     * Order is base state, a bundle holding the children under "child", then the fallback ratio;
     * readFromParcel depends on it.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        Bundle b = new Bundle();
        b.putParcelableArrayList("child", children);
        b.writeToParcel(out, flags);
        b.clear();

        out.writeFloat(fallbackAspectRatio);
    }

    public static final Creator<MGroup> CREATOR = new Creator<MGroup>() {
        @Override
        public MGroup createFromParcel(final Parcel in) {
            return new MGroup(in);
        }

        @Override
        public MGroup[] newArray(final int size) {
            return new MGroup[size];
        }
    };

    private boolean multiTimeline;
    private boolean aspectFixed;
    private boolean acknowledged;
    private boolean playbackBound;

    /**
     * The children follow several timelines of one layer.
     */
    public void setMultiTimeline(boolean multiTimeline) {
        this.multiTimeline = multiTimeline;
    }

    /**
     * Keeps the fallback aspect ratio whatever the children are.
     */
    public void setAspectFixed(boolean aspectFixed) {
        this.aspectFixed = aspectFixed;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public void setPlaybackBound(boolean playbackBound) {
        this.playbackBound = playbackBound;
    }

    /**
     * Each item goes through addChild, so the layout is rebuilt once per item and rejected items
     * are skipped without error.
     */
    public void addVisuals(List<? extends VisualM> visuals) {
        if (visuals != null) {
            for (VisualM v : visuals) {
                addChild(v);
            }
        }
    }
}
