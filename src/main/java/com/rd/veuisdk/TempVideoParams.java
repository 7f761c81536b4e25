/*
 * A process-wide singleton for the state of the video being edited; here that state is the
 * watermark. Any setWatermark call replaces it for every later reader.
 */
package com.rd.veuisdk;

import com.rd.veuisdk.model.CollageInfo;

/**
 * In-memory state of the video being edited, shared by the editor panels.
 */
public class TempVideoParams {
    private static TempVideoParams sInstance;
    private CollageInfo mWatermark;

    private TempVideoParams() {
    }

    /**
     * synchronized, so two threads calling it for the first time at once cannot build two
     * instances. Created lazily and never reset.
     */
    public static synchronized TempVideoParams getInstance() {
        if (sInstance == null) {
            sInstance = new TempVideoParams();
        }
        return sInstance;
    }

    public CollageInfo getWatermark() {
        return mWatermark;
    }

    public void setWatermark(CollageInfo watermark) {
        mWatermark = watermark;
    }
}
