/*
 * Holds a quad as four packed longs computed once in the constructor; the getters return them
 * unchanged in corner order left-top, right-top, left-bottom, right-bottom.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;

/**
 * A quad given by its four corners. Each corner is packed into one long, x in the high 32 bits
 * and y in the low 32 bits (float bits), as written to native array 5.
 */
public class TimelineSlot {
    private final long start;
    private final long end;
    private final long offset;
    private final long handle;

    public TimelineSlot(PointF leftTop, PointF rightTop, PointF leftBottom, PointF rightBottom) {
        start = pack(leftTop);
        end = pack(rightTop);
        offset = pack(leftBottom);
        handle = pack(rightBottom);
    }

    private static long pack(PointF p) {
        if (p == null) {
            return 0L;
        }
        // The 0xffffffffL mask stops the sign of y's int bits from filling the high half; a null
        // point packs to 0.
        return (long) Float.floatToIntBits(p.x) << 32 | Float.floatToIntBits(p.y) & 0xffffffffL;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public long getOffset() {
        return offset;
    }

    public long getHandle() {
        return handle;
    }
}
