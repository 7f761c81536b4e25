/*
 * Fills the view with evenly spaced video snapshots. setVirtualVideo stores the video and a
 * minimum count. setStartThumb sizes the strip from the current view size and starts one worker
 * thread that takes each snapshot in turn, and onDraw paints whichever slots are filled. recycle
 * stops the worker, waits for it, then frees the bitmaps and the video. setStartThumb reads the
 * width and height, so it should run after layout.
 */
package com.rd.veuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.alvaza.VirtualVideo;

/**
 * A strip of snapshots of a video, side by side over the view's width, taken evenly over its
 * duration on a worker thread. The view owns the video it is given and releases it in recycle().
 */
public class VideoThumbNailAlterView extends View {
    private static final String TAG = "VideoThumbNailAlterView";
    private VirtualVideo mVirtualVideo;
    private int mMinCount = 1;
    private Bitmap[] mThumbs = new Bitmap[0];
    private Thread mThread;
    /**
     * Written by recycle and read by the worker thread; volatile so the worker sees the change
     * without locking.
     */
    private volatile boolean mStopped;

    public VideoThumbNailAlterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param minCount the strip has at least this many thumbnails
     */
    public void setVirtualVideo(int minCount, VirtualVideo virtualVideo) {
        mMinCount = minCount;
        mVirtualVideo = virtualVideo;
    }

    /**
     * Starts taking the snapshots, from the start of the video on; each shows once taken.
     */
    public void setStartThumb() {
        final VirtualVideo vv = mVirtualVideo;
        if (vv == null) {
            return;
        }
        // Thumb width is 3/4 of the height. For example, height 80 and width 720 give w 60, then
        // 12 thumbs of 60 px each.
        int h = Math.max(1, getHeight());
        int w = Math.max(1, h * 3 / 4);
        // At least mMinCount thumbs. A zero width gives exactly mMinCount thumbs, each w wide.
        final int count = Math.max(mMinCount, getWidth() / w);
        final int tw = Math.max(1, getWidth() > 0 ? getWidth() / count : w);
        final int th = h;
        // The worker keeps its own reference to this array, so it fills the same slots that onDraw
        // reads while this array is current.
        mThumbs = new Bitmap[count];
        final Bitmap[] thumbs = mThumbs;
        mStopped = false;
        final float duration = vv.getDuration();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count && !mStopped; i++) {
                    Bitmap bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                    boolean ok;
                    try {
                        // Each thumb is taken at the middle of its slice of the duration; a
                        // duration of 10 and 4 thumbs give times 1.25, 3.75, 6.25 and 8.75.
                        ok = vv.getSnapshot(getContext(), duration * (i + 0.5f) / count, bmp, true);
                    } catch (Exception e) {
                        Log.e(TAG, "snapshot: " + e);
                        ok = false;
                    }
                    // A failed snapshot, or one finished after stopping, is recycled and its slot
                    // stays empty. Otherwise the slot is filled and a redraw is posted from the
                    // worker thread.
                    if (ok && !mStopped) {
                        thumbs[i] = bmp;
                        postInvalidate();
                    } else {
                        bmp.recycle();
                    }
                }
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Stops the snapshots and frees them and the video.
     */
    public void recycle() {
        // Set before joining, so the worker leaves its loop after the current snapshot.
        mStopped = true;
        if (mThread != null) {
            try {
                // Blocks the caller until the worker has finished its current snapshot, so the
                // bitmaps are not recycled while the worker still writes them.
                mThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the cleanup below still runs.
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        for (Bitmap bmp : mThumbs) {
            if (bmp != null) {
                bmp.recycle();
            }
        }
        mThumbs = new Bitmap[0];
        if (mVirtualVideo != null) {
            // The view releases the video it was given.
            mVirtualVideo.release();
            mVirtualVideo = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        Bitmap[] thumbs = mThumbs;
        if (thumbs.length == 0) {
            return;
        }
        // Slots get equal shares of the current width, not the width at the time of setStartThumb;
        // empty or recycled slots show the grey background.
        float w = getWidth() / (float) thumbs.length;
        Rect dst = new Rect();
        for (int i = 0; i < thumbs.length; i++) {
            Bitmap bmp = thumbs[i];
            if (bmp != null && !bmp.isRecycled()) {
                dst.set((int) (i * w), 0, (int) ((i + 1) * w), getHeight());
                canvas.drawBitmap(bmp, null, dst, null);
            }
        }
    }
}
