/*
 * Immutable pair of a picture URI and a display name for a list item; both are set once in the
 * constructor and only read afterwards.
 */
package com.rd.veuisdk.model;

/**
 * A list item with a picture ("res://..." or "asset:///..." URI) and a name.
 */
public class CoverInfo {
    private final String mPath;
    private final String mName;

    public CoverInfo(String path, String name) {
        mPath = path;
        mName = name;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }
}
