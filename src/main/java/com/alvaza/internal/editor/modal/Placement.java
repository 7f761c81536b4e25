/*
 * Describes how an item is animated into place and writes that description to bytes. serialize
 * lays down the animation type ordinal, then the interpolator ordinal, then whatever the
 * subclass's writeTo adds, all through one pooled ParcelWrapper that is released in a finally
 * block. EdgePlacement fixes the type to EXPAND, writes its edge ordinal and inside flag, and
 * computePlacement fills an offset from the content rectangle. Edge.valueOf(int) turns a stored
 * ordinal back into an Edge and falls back to RIGHT.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;

import com.alvaza.internal.editor.modal.VisualM.AnimationType;
import com.alvaza.internal.editor.modal.VisualM.Interpolator;
import com.alvaza.internal.editor.utils.ParcelWrapper;

public abstract class Placement {
    protected final AnimationType animationType;
    protected final Interpolator interpolator;
    protected int order;

    protected Placement(AnimationType type, Interpolator interpolator) {
        this.animationType = type;
        this.interpolator = interpolator;
        order = 0;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * Subclasses append their own fields here; serialize has already written the two ordinals, so
     * readers must expect those first.
     */
    protected abstract void writeTo(ParcelWrapper pw);

    protected abstract boolean computePlacement(PointF offset, Rect content,
                                                Rect display);

    public byte[] serialize() {
        byte[] result = null;
        ParcelWrapper wrapper = null;
        try {
            wrapper = ParcelWrapper.obtain();
            wrapper.writeInt(animationType.ordinal());
            wrapper.writeInt(interpolator.ordinal());
            writeTo(wrapper);
            result = wrapper.toBytes();
        } finally {
            if (wrapper != null)
                wrapper.release();
        }
        return result;
    }

    public static final class EdgePlacement extends Placement {
        private Edge edge;
        private int inside;

        /**
         * Leaves edge null and inside 0; writeTo calls edge.ordinal(), so edge must be set before
         * serialize runs.
         */
        protected EdgePlacement(Interpolator interpolator) {
            super(AnimationType.EXPAND, interpolator);
        }

        public EdgePlacement(Interpolator interpolator, Edge edge,
                             boolean inside) {
            this(interpolator);

            this.edge = edge;
            // Stored as 1 or 0 so writeTo can write it as a plain int.
            this.inside = inside ? 1 : 0;
        }

        public EdgePlacement(Edge edge, boolean inside) {
            this(Interpolator.LINER, edge, inside);
        }

        @Override
        protected void writeTo(ParcelWrapper pw) {
            pw.writeInt(edge.ordinal());
            pw.writeInt(inside);
        }

        /**
         * Returns false only when content is empty, and then offset is left untouched. With
         * content (100,0,300,200), LEFT gives offset (100,100) and RIGHT gives (100 - 100, 100) =
         * (0,100). UP, DOWN and CENTER return true without changing offset.
         */
        @Override
        public boolean computePlacement(PointF offset, Rect content,
                                        Rect display) {
            if (!content.isEmpty()) {
                if (edge == Edge.LEFT) {
                    offset.x = content.width() / 2f;
                } else if (edge == Edge.RIGHT) {
                    offset.x = content.left - content.width() / 2f;
                } else {
                    return true;
                }
                offset.y = content.height() / 2f;
            } else {
                return false;
            }
            return true;
        }
    }

    public enum Edge {
        LEFT, // 左侧
        UP, // 顶部
        RIGHT, // 右侧
        DOWN, // 底部
        CENTER; //中心

        /**
         * An int overload alongside the enum's built-in valueOf(String). Both -1 and 7 fall
         * outside 0..4 and map to RIGHT.
         */
        public static Edge valueOf(int value) {
            if (value < 0 || value >= values().length) {
                value = RIGHT.ordinal(); // use the right edge as default value
            }

            return values()[value];
        }
    }
}
