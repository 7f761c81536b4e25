/*
 * Immutable start and end times in ms, plus an id, of a timeline item, all set once in the
 * constructor.
 */
package com.rd.veuisdk.ui;

/**
 * Time span (ms) of an item on the timeline, with its id.
 */
public class SubInfo {
    private final int mStart;
    private final int mEnd;
    private final int mId;

    public SubInfo(int start, int end, int id) {
        mStart = start;
        mEnd = end;
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
